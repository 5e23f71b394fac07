/*
 * Holds a single name string for one child item.
 */
package com.cyretro.ui;

public class ListChildItems {
	private String Name;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
}
