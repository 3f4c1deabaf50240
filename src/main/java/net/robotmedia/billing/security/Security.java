/*
 * Builds a device identifier from the ANDROID_ID setting, appending the build serial when it can
 * be read. The result is returned as MD5 hex, or unhashed if hashing throws.
 */
package net.robotmedia.billing.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public class Security {
	private static String getSerialNumber() {
		String serialNumber = null;
		try {
			// Read reflectively, so a missing SERIAL field yields null instead of failing; any
			// exception is swallowed.
			serialNumber = (String) Build.class.getField("SERIAL").get(null);
		} catch (Exception ex) {
		}
		return serialNumber;
	}

	public static String getUniqueDeviceId(Context context) {
		String result = Settings.Secure.getString(context.getContentResolver(), 
				android.provider.Settings.Secure.ANDROID_ID);
		String serial = getSerialNumber();
		if (serial != null) {
			result += "." + serial;
		}
		try{
			result = md5(result);
		}catch(Exception e){
			//use non hashed.
		}
		return result;
	}

	private static String md5(String message) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset.
		digest.update(message.getBytes());
		byte[] bytes = digest.digest();
		StringBuffer hash = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Hex digits are not zero-padded, so the byte 0x0A becomes "a" and the hash can be
			// shorter than 32 characters.
			String hex = Integer.toHexString(0xFF & bytes[i]);
			hash.append(hex);
		}
		return hash.toString();
	}
}
