/*
 * Stand-in for the licence client library's v2 LicensingServiceHelper (com.android.vending.licensing.v2), which no
 * registry serves, and for the licence server behind it, which can't be had. This server always refuses, with the
 * paywall: a PendingIntent for the app's store page. Its answer comes on the main looper.
 */
package com.android.vending.licensing.v2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.licensing.LicenseChecker;

public class LicensingServiceHelper {
	private final Context m_Context;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	public LicensingServiceHelper(Context context, String base64PublicKey) {
		m_Context = context;
	}

	public void checkLicense(final LicensingServiceCallback callback) {
		Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse(LicenseChecker.storePage(m_Context)));
		final PendingIntent paywall = PendingIntent.getActivity(m_Context, 0, storePage, PendingIntent.FLAG_IMMUTABLE);
		m_Handler.post(() -> callback.dontAllow(paywall));
	}

	/**
	 * Answers that have not come yet are dropped.
	 */
	public void onDestroy() {
		m_Handler.removeCallbacksAndMessages(null);
	}
}
