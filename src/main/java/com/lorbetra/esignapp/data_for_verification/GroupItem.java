/*
 * Marks an expandable node of the signer tree; DataProvider's getSubItems and isExpandable test
 * for this type.
 */
package com.lorbetra.esignapp.data_for_verification;

import it.aruba.adt.verification.response.ADTVOLSigner;

public class GroupItem extends BaseItem {
	public GroupItem(ADTVOLSigner signer){
		super(signer);
	}

}
