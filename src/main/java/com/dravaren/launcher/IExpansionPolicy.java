package com.dravaren.launcher;

import android.content.Context;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.v2.LicensingServiceCallback;

/**
 * Describes the expansion files that are available for download and
 * performs the license checks for them.
 */
public interface IExpansionPolicy {
	int getExpansionURLCount();
	/**
	 * Valid indexes for this and the next two getters run from 0 to getExpansionURLCount() minus
	 * one, one index per expansion file.
	 */
	String getExpansionURL(int index);
	String getExpansionFileName(int index);
	long getExpansionFileSize(int index);
	void followLastLicensingUrl(Context context);
	void checkAccess(LicenseCheckerCallback callback);
	void checkAccessV2(LicensingServiceCallback callback);
	IExpansionPolicyCredentials getCredentials();
	void onDestroy();
}
