/*
 * Holds the settings for one item, all taken from the constructor, plus a View reference and an
 * edited flag that starts false; it has no behavior.
 */
package com.xl;

import android.view.View;

public class InfoItem {
	public InfoItem(String nodename,String tag,int id,int chooseoredit,String chooseTitle,int choseindex,int choosearrayid,int max_length)
	{
		this.edited = false;
		this.nodename = nodename;
		this.tag = tag;
		this.id = id;
		this.chooseoredit = chooseoredit;
		this.chooseTitle = chooseTitle;
		this.choosearrayid = choosearrayid;
		this.chooseIndex = choseindex;
		this.max_length = max_length;
	}
	
	View layout;
	boolean edited;
	String nodename;
	String tag;
	int id;
	int chooseoredit;
	String chooseTitle;
	int choosearrayid;
	int chooseIndex;
	int max_length;
}
