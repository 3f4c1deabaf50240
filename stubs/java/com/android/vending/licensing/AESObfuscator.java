/*
 * Stand-in for the licence client library's AESObfuscator (com.android.vending.licensing), which no registry serves:
 * it encrypts the values that APKExpansionPolicy keeps, with an AES key made from the salt, the package and the
 * device, each value bound to the name it is stored under.
 */
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private final SecretKeySpec m_Key;

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		try {
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			m_Key = new SecretKeySpec(key, "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	String obfuscate(String original, String name) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, m_Key, new IvParameterSpec(iv));
			byte[] data = cipher.doFinal((name + "\n" + original).getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(data, 0, result, iv.length, data.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * Null when the value does not decrypt, or was stored under another name.
	 */
	String unobfuscate(String obfuscated, String name) {
		try {
			byte[] data = Base64.decode(obfuscated, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, m_Key, new IvParameterSpec(data, 0, 16));
			String plain = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
			return plain.startsWith(name + "\n") ? plain.substring(name.length() + 1) : null;
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return null;
		}
	}
}
