package com.android.vending.licensing.v2;

import android.app.PendingIntent;

/**
 * Receives the result of a licensing check.
 */
public interface LicensingServiceCallback {
	/**
	 * Exactly one of these three methods reports the outcome of a check; only a refusal carries a
	 * PendingIntent.
	 */
	public void allow(String signedData);

	public void dontAllow(PendingIntent pendingIntent);

	public void applicationError(String errorMessage);
}
