/*
 * Stand-in for the licence client library (com.android.vending.licensing), which no registry serves: the callback
 * of a licence check.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
