/*
 * Leaf node of the signer tree that DataProvider creates for a signer carrying a timestamp.
 */
package com.lorbetra.esignapp.data_for_verification;

import it.aruba.adt.verification.response.ADTVOLSigner;

public class Item extends BaseItem {
	public Item(ADTVOLSigner signer ){
		super(signer);
	}
}
