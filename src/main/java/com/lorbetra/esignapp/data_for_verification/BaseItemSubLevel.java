/*
 * Holds one nested level of a verification response together with its signers and its depth in the
 * nesting. The constructor keeps the response's own signers list rather than a copy and starts the
 * depth at 1; DataProvider.getSubLevel then overwrites it with the real depth.
 */
package com.lorbetra.esignapp.data_for_verification;

import android.util.Log;

import it.aruba.adt.verification.response.ADTVOLSignatureVerificationResponse;
import it.aruba.adt.verification.response.ADTVOLSigner;

import java.util.ArrayList;

public class BaseItemSubLevel {

	private String TAG = "BaseItemSubLevel";
	private int level; //livello corrente	
	private ADTVOLSignatureVerificationResponse subLevel; //sublivello
	private ArrayList<ADTVOLSigner> signers;
	
	public BaseItemSubLevel(ADTVOLSignatureVerificationResponse subLevel){
		this.subLevel= subLevel; 
		setSigners(subLevel.signers);
		level = 1;
	}

	public ArrayList<ADTVOLSigner> getSigners() {
		return signers;
	}

	public void setSigners(ArrayList<ADTVOLSigner> signers) {
		this.signers = signers;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public ADTVOLSignatureVerificationResponse getSubLevel() {
		return subLevel;
	}

	public void setSubLevel(ADTVOLSignatureVerificationResponse subLevel) {
		this.subLevel = subLevel;
	}
	
	/**
	 * getNumberOfSublevel: livello di sublivelli
	 * @return numero di sublivelli
	 */
	public int getNumberOfSublevel(int levelNumber,ADTVOLSignatureVerificationResponse subLevelResponse){
		// Adds one to levelNumber for each nested subLevel below subLevelResponse, by recursion,
		// and uses no instance state. For example, levelNumber 1 with a response whose subLevel
		// has no further subLevel returns 2, and a null response returns levelNumber unchanged.
		int i = levelNumber;
		
		if (subLevelResponse != null){
			Log.d(TAG, "getNumberOfSublevel(): response !=null: ");
			if (subLevelResponse.subLevel != null){
				i=i+1;
				Log.d(TAG, "getNumberOfSublevel(): level: "+i);
				i = getNumberOfSublevel(i,subLevelResponse.subLevel);
			}else{
				Log.d(TAG, "getNumberOfSublevel(): response.subLevel == null: ");
			}
		}	
		return i;
	}
}
