/*
 * One value of an AdsEnum, pairing its number with its display text.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

public class AdsEnumEntry {
	private int num;
	private String text;

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
