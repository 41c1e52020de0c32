/*
 * Wraps one signer from a verification response as a node of an expandable tree and keeps its tree
 * position and selection state. livello is copied from the signer's level, while mLevel and
 * fatherLevel are set later by DataProvider when it builds child nodes.
 */
package com.lorbetra.esignapp.data_for_verification;

import it.aruba.adt.verification.response.ADTVOLSigner;

public class BaseItem {
	
	private ADTVOLSigner sign;
	private boolean father = false;
	private int livello;
	private boolean selected;
	private int fatherLevel;
	private int mLevel;
	private int numberSubLevel;
	
	// a signer of type "father" marks the root of the tree
	public BaseItem(ADTVOLSigner sign){
		livello = sign.level;
		this.sign= sign; 
		// sigType must be non-null because equals is called on it; any other value leaves father
		// false.
		if (getSign().sigType.equals("father")) {
			setFather(true);
		}
		setSelected(false);
	}
	
	public ADTVOLSigner getSign() {
		return sign;
	}
	
	public int getNumberSubLevel() {
		return numberSubLevel;
	}

	public void setNumberSubLevel(int numberSubLevel) {
		this.numberSubLevel = numberSubLevel;
	}
	
	public void setSign(ADTVOLSigner sign) {
		this.sign = sign;
	}
	
	/**
	 * Requires the signer to carry a certificate, since the name is read through it.
	 */
	public String getCertName() {
		return this.sign.certificate.certName;
	}
	
	public int getFatherLevel() {
		return fatherLevel;
	}

	public void setFatherLevel(int fatherLevel) {
		this.fatherLevel = fatherLevel;
	}
	
	public boolean isFather() {
		return father;
	}
	
	public void setFather(boolean father) {
		this.father = father;
	}

	public void setLevel(int level) {
		mLevel = level;
	}

	public int getLevel() {
		return mLevel;
	}

	public int getLivello() {
		return livello;
	}

	public void setLivello(int livello) {
		this.livello = livello;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
