package com.altemex.multiwindowmanager;

import android.graphics.drawable.Drawable;

/**
 * One app's entry in the lists: its label, its package name and its icon.
 */
public class ItemDetails {

	private String name;
	private String itemDescription;
	private Drawable icon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
