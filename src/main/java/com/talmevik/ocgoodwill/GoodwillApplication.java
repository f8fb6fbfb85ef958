/*
 * Process-wide holder that lets activities pass share items to each other through
 * getApplicationContext. ShareItemActivity reads the selected item set here, so that item must be
 * set before that screen opens.
 */
package com.talmevik.ocgoodwill;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodwillApplication extends Application {

	private ArrayList<HashMap<String, String>> list;
	private ArrayList<ShareListItem> shareListArray;
	private ShareListItem selectedShareItem;

	/**
	 * Both lists start empty, never null, so the getters can be used right away.
	 */
	public GoodwillApplication() {
		list = new ArrayList<HashMap<String, String>>();
		shareListArray = new ArrayList<ShareListItem>();
	}

	public ShareListItem getSelectedShareItem() {
		return selectedShareItem;
	}

	public void setSelectedShareItem(ShareListItem shareItem) {
		selectedShareItem = shareItem;
	}
	
	public ArrayList<HashMap<String, String>> getList() {
		return list;
	}

	public void setList(ArrayList<HashMap<String, String>> list) {
		this.list = list;
	}

	public ArrayList<ShareListItem> getShareListArray() {
		return shareListArray;
	}

	public void setShareListArray(ArrayList<ShareListItem> shareListArray) {
		// Keeps the caller's list itself, not a copy, so later changes by the caller show up here.
		this.shareListArray = shareListArray;
	}

	public void clearShareListArray() {
		// Empties the list in place, so any caller still holding the list from getShareListArray
		// sees it empty.
		shareListArray.clear();
	}

}
