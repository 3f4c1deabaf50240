/*
 * Stand-in for the licence client library's LicenseChecker (com.android.vending.licensing), which no registry serves,
 * and for the licence server behind it, which can't be had. This server always refuses: NOT_LICENSED, with the app's
 * store page as the licensing URL and no expansion files. Its answer comes on the main looper.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LicenseChecker {
	public static final int NOT_LICENSED = 0x0231;

	private final Context m_Context;
	private final APKExpansionPolicy m_Policy;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
		m_Context = context;
		m_Policy = policy;
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		final Map<String, String> extras = new HashMap<>();
		extras.put("LU", storePage(m_Context));
		m_Handler.post(() -> {
			m_Policy.processServerResponse(extras);
			callback.dontAllow(NOT_LICENSED);
		});
	}

	/**
	 * Opens the licensing URL of the last answer, else the app's store page.
	 */
	public void followLastLicensingUrl(Context context) {
		String url = m_Policy.get("LU");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url != null ? url : storePage(context)));
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Answers that have not come yet are dropped.
	 */
	public void onDestroy() {
		m_Handler.removeCallbacksAndMessages(null);
	}

	public static String storePage(Context context) {
		return "market://details?id=" + context.getPackageName();
	}
}
