/*
 * Builds the nodes of an expandable signer tree from a verification response. The root signer sits
 * in a static field, so each new DataProvider replaces the root seen by every instance.
 * getInitialItems wraps the root in a GroupItem and expands it with getSubItems, where each
 * counter-signature becomes an expandable GroupItem one level deeper and a timestamp adds one leaf
 * Item. getSubLevel flattens the chain of nested response levels into a list.
 */
package com.lorbetra.esignapp.data_for_verification;

import android.util.Log;

import it.aruba.adt.verification.response.ADTVOLSignatureVerificationResponse;
import it.aruba.adt.verification.response.ADTVOLSigner;

import java.util.ArrayList;
import java.util.List;

public class DataProvider {
	private static ADTVOLSigner root;	
	private static String TAG = "DataProvider";

	public DataProvider(ADTVOLSigner root){
		DataProvider.root = root;
	}
	
	public List<BaseItem> getInitialItems() {
    	return getSubItems(new GroupItem(root));      	
    }

    public void getSubLevel(int level,ArrayList<BaseItemSubLevel> listBaseItemSubLevel,ADTVOLSignatureVerificationResponse subLevel){
    	BaseItemSubLevel b; int i = level;
    	if (listBaseItemSubLevel == null){
    		listBaseItemSubLevel = new ArrayList<BaseItemSubLevel>();
    	}
    	// Adds one BaseItemSubLevel per nested level to the given list, numbering from level+1:
    	// level 0 with a response holding one nested subLevel adds entries at levels 1 and 2.
    	if (subLevel != null) {
    		i=i+1;
    		b = new BaseItemSubLevel(subLevel);
    		b.setLevel(i);
    		listBaseItemSubLevel.add(b);			
    		if (subLevel.subLevel !=null){
    			getSubLevel(i,listBaseItemSubLevel,subLevel.subLevel);
    		}
    	}
    }
    
	public List<BaseItem> getSubItems(BaseItem item) {
		if (!(item instanceof GroupItem)){
        	throw new IllegalArgumentException("GroupItem required");
		}
        GroupItem parent = (GroupItem) item; 
        // getNumberChilds only sizes the list; the root GroupItem keeps the default level 0, so
        // its children get level 1.
        List<BaseItem> items = new ArrayList<BaseItem>(getNumberChilds(item));
        int level = parent.getLevel() +1;
        if(item.getSign().counterSignature != null){
        	GroupItem groupItem ;
			for( ADTVOLSigner s : item.getSign().counterSignature){
				groupItem = new GroupItem(s);
				groupItem.setLevel(level);
				items.add(groupItem);
			}
        }
		if(item.getSign().timeStamp != null){	
			// The leaf wraps the parent's own signer and records the child level as fatherLevel,
			// not through setLevel.
			Item child = new Item(item.getSign());
			child.setFatherLevel(level);
			items.add(child);        
		}
		return items;
	}
	public int getNumberChilds(BaseItem item){
		int addNumber = 0;
		if (item.getSign().timeStamp != null){
			addNumber = 1;
		}
		
        if(item.getSign().counterSignature != null){
        	return item.getSign().counterSignature.size()+addNumber;
        }else{
        	return addNumber;
        }
	}
	public boolean isExpandable(Object data) {
    	if (data instanceof GroupItem || data instanceof BaseItemSubLevel )  {
    		Log.d(TAG, "isExpandable: true");
    		return true;
    	}
    	Log.d(TAG, "isExpandable: false");
        return false;
    }
}
