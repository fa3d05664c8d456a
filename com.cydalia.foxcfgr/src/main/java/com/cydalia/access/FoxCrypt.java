/*
 * Encrypts and decrypts strings and streams with a javax.crypto Cipher built from the held key and
 * transformation name. Every call first checks both through valid(), then creates and initialises
 * a new Cipher, so calls share no cipher state. String results are Base64 text, and decrypt
 * expects that form.
 */
package com.cydalia.access;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.eclipse.core.internal.preferences.Base64;

public class FoxCrypt {

	private Key key = null;
	private String algorithm = null;
	
	/**
	 * Stores the arguments unchecked; they are checked at each use, so setKey and setAlgorithm may
	 * supply them later.
	 */
	public FoxCrypt( Key key, String algortithm ) throws Exception {
		this.key = key;
		this.algorithm = algortithm;
	}
	
	public OutputStream encryptOutputStream( OutputStream os )
			throws Exception {
		valid();
		Cipher cipher = Cipher.getInstance( algorithm );
		cipher.init( Cipher.ENCRYPT_MODE, key );
		// The caller must close the returned stream for the cipher's final block to be written.
		os = new CipherOutputStream( os, cipher );
		return os;
	}
	
	public InputStream decryptInputStream( InputStream is )
			throws Exception {
		valid();
			Cipher cipher = Cipher.getInstance( algorithm );
			cipher.init( Cipher.DECRYPT_MODE, key );
			is = new CipherInputStream( is, cipher );
		return is;
	}
	
	public String encrypt( String text ) throws Exception {
		valid();
			Cipher cipher = Cipher.getInstance( algorithm );
			cipher.init( Cipher.ENCRYPT_MODE, key );
			byte[] encrypted = cipher.doFinal( text.getBytes() );
			byte[] geheim = org.eclipse.core.internal.preferences.Base64
					.encode( encrypted );
			return new String( geheim );
	}
	
	public String decrypt(String secret) throws Exception {
		valid();
			byte[] crypted = Base64.decode( secret.getBytes() );
			Cipher cipher = Cipher.getInstance( algorithm );
			cipher.init( Cipher.DECRYPT_MODE, key );
			byte[] cipherData = cipher.doFinal( crypted );
			return new String( cipherData );
				
	}

	/**
	 * Throws NullPointerException for a null algorithm, a null key or an empty algorithm, in that
	 * order; the null check comes first so isEmpty is never called on null.
	 */
	private boolean valid() throws Exception {
		if ( algorithm == null ) throw new NullPointerException( "Algorithm not valid" );
		if ( key == null ) throw new NullPointerException( "Missing Key" );
		if ( algorithm.isEmpty() ) throw new NullPointerException( "Missing algorithm" );
		return true;
	}

	public Key getKey() {
		return key;
	}
	public void setKey(Key key) {
		this.key = key;
	}
	public String getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
}
