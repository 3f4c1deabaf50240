/*
 * Stand-in for the licence client library's APKExpansionPolicy (com.android.vending.licensing), which no registry
 * serves: it keeps the licence server's last answer (licensing URL, expansion files) in the app's preferences,
 * obfuscated.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class APKExpansionPolicy {
	private final SharedPreferences m_Preferences;
	private final AESObfuscator m_Obfuscator;

	public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
		m_Preferences = context.getSharedPreferences("com.android.vending.licensing.APKExpansionPolicy", Context.MODE_PRIVATE);
		m_Obfuscator = obfuscator;
	}

	/**
	 * Forgets the last answer.
	 */
	public void resetPolicy() {
		m_Preferences.edit().clear().commit();
	}

	/**
	 * Keeps an answer's extras: LU, the licensing URL, and FILE_URL, FILE_NAME and FILE_SIZE of each expansion file,
	 * numbered from 1.
	 */
	void processServerResponse(Map<String, String> extras) {
		SharedPreferences.Editor editor = m_Preferences.edit().clear();
		for (Map.Entry<String, String> extra : extras.entrySet())
			editor.putString(extra.getKey(), m_Obfuscator.obfuscate(extra.getValue(), extra.getKey()));
		editor.commit();
	}

	String get(String name) {
		String value = m_Preferences.getString(name, null);
		return value == null ? null : m_Obfuscator.unobfuscate(value, name);
	}

	public int getExpansionURLCount() {
		int count = 0;
		while (get("FILE_URL" + (count + 1)) != null)
			count++;
		return count;
	}

	public String getExpansionURL(int index) {
		return get("FILE_URL" + (index + 1));
	}

	public String getExpansionFileName(int index) {
		return get("FILE_NAME" + (index + 1));
	}

	public long getExpansionFileSize(int index) {
		String size = get("FILE_SIZE" + (index + 1));
		return size == null ? -1 : Long.parseLong(size);
	}
}
