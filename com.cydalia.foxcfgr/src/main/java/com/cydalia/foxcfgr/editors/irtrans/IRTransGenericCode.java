/*
 * Pairs a numeric generic code with its display label; `IRTransConstants` builds the table of
 * these pairs.
 */
package com.cydalia.foxcfgr.editors.irtrans;

public class IRTransGenericCode {
	/**
	 * Compared by value in the lookups; it is not a list position.
	 */
	private int genericCode;
	private String genericCodeText;
	
	public IRTransGenericCode(int genericCode,String genericCodeText) {
		setGenericCode(genericCode);
		setGenericCodeText(genericCodeText);
	}
	
	public int getGenericCode() {
		return genericCode;
	}
	public void setGenericCode(int genericCode) {
		this.genericCode = genericCode;
	}
	public String getGenericCodeText() {
		return genericCodeText;
	}
	public void setGenericCodeText(String genericCodeText) {
		this.genericCodeText = genericCodeText;
	}
}
