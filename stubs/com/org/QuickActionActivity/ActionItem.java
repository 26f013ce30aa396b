/* Stand-in for the QuickAction popup library (not served here): one entry of a QuickAction, with its id, title and icon. */
package com.org.QuickActionActivity;

import android.graphics.drawable.Drawable;

public class ActionItem {
	int id;
	String title = "";
	Drawable icon;

	public ActionItem() { }

	public ActionItem(Drawable icon) { this.icon = icon; }

	public void setId(int id) { this.id = id; }

	public void setTitle(String title) { this.title = title; }

	public void setIcon(Drawable icon) { this.icon = icon; }
}
