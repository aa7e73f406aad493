/*
 * Loads the native library CryptoUtil-lib when the class initializes and exposes four static
 * native methods that map byte arrays to byte arrays.
 */
package com.melmelio.core.crypto;

public class TelinkNative {

	static 
	{
        System.loadLibrary( "CryptoUtil-lib" );
	}

	public native static byte[] aes_att_encryption(byte[] in, byte[] key);
	public native static byte[] aes_att_decryption(byte[] in, byte[] key);
	public native static byte[] decrypt_tmesh(byte[] in,  byte[] key, byte[] ivIndex);
	public native static byte[] encrypt_tmesh(byte[] in,  byte[] key, byte[] ivIndex);

}
