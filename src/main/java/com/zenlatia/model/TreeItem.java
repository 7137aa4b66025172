/*
 * Pairs a display name with a child key. When the app_code string is "mmv", it maps that key to a
 * brand logo drawable.
 */
package com.zenlatia.model;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

public class TreeItem{
	private String name;
	private String child;
	private int logo;
	
	public TreeItem(String name, String child) {
    	this.name = name;
    	this.child = child;
	}
	
	public String getName(){
		return name;
	}
	
	public String getChild(){
		return child;
	}
	
	public int getBrandLogo(){
		// The result is cached in logo, but 0 also means no logo, so an unknown child or a
		// different app code is checked again on every call. Here child must be non-null, since a
		// switch on a null String throws NullPointerException.
		if(logo == 0 && MainApp.getInstance().getResources().getString(R.string.app_code).equals("mmv")){
			switch(child){
				case "residence4":
					logo = R.drawable.logo_residence4;
					break;
				case "hotel4":
					logo = R.drawable.logo_hotel4;
					break;
				case "hotel3":
					logo = R.drawable.logo_hotel3;
					break;
				default:
					logo = 0;
					break;
			}
		}
		
		return logo;
	}
}
