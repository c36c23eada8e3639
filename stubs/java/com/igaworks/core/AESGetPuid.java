// Stand-in for the maker's common SDK: the puid is the ad id AES-encrypted with a fixed key, in Base64.
package com.igaworks.core;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESGetPuid {

	private static final byte[] KEY = "stand-in-puidkey".getBytes();

	public static String encrypt(String value) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
