/*
 * Supplies the fixed licensing inputs: a 20-byte array, a built-in RSA public key assembled from
 * string pieces, and a helper that turns any base64 X.509 key into a PublicKey. getPublicKey uses
 * that helper to build the built-in key.
 */
package com.dravaren.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	/**
	 * Each call returns a new array, so a caller that changes it does not affect later calls.
	 */
	public static byte[] getSalt() {
		return new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		};
	}

	public static String getEncodedPublicKey() {
		String R1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4fZUL5AVLGfY7VLn3J3LeRuU";
		String R2 = "lREihM3lV6cWdg+uxrWziHmyb0kR68N9gvetuLKrxjX0kccs6RX7SVLwlOoJS5jB";
		String R3 = "kB99uu3rVbkzap2VFefbncQx7KR5rUsSFK6wH151r0oizS+xzBHM2PupOzJbvxEz";
		String R4 = "KYuidwLEnfNyQfW13UuI9dRiJxaqC63e9phf+AYGCY44ZNbZjDNKEmH4VUxulQ13";
		String R5 = "HKujWCzpqnBm9qCuTqvVEirSWTOGUPwPAiU6mj4njjt8taoh9UKujzsjpZ9igS29";
		String R6 = "9ol8IFdWalY4ToKdhbOjhUX3CBfFWPbVCJduEf1EGGJ8a17cn7SV3oVSskZl";
		
		// The six pieces are joined in order, and then eight characters taken from fixed positions
		// of the joined string are appended. Reading index 245 requires the joined string to be at
		// least 246 characters long.
		String key = R1 + R2 + R3 + R4 + R5 + R6;
		// Appends characters picked from the key itself
		return key + new String(new char[] { key.charAt(66), key.charAt(21), key.charAt(1), key.charAt(245),
				key.charAt(6), key.charAt(21), key.charAt(20), key.charAt(3) });
	}

	/**
	 * The built-in licensing key.
	 */
	public static PublicKey getPublicKey() {
		return generatePublicKey(getEncodedPublicKey());
	}

	/**
	 * Makes an RSA key from its base64 X.509 form. A key that does not decode throws.
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid public key", e);
		}
	}
}
