/*
 * Adapts the Play licensing library to the launcher's IExpansionPolicy. The constructor builds an
 * APKExpansionPolicy whose stored responses are tied to this package and the device's ANDROID_ID,
 * chooses the public key, and gives it to both a v1 LicenseChecker and a v2
 * LicensingServiceHelper. Licence checks are forwarded to one of those two checkers, and expansion
 * file queries read the APKExpansionPolicy. onDestroy releases both checkers.
 */
package com.dravaren.launcher.google;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.APKExpansionPolicy;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.v2.LicensingServiceCallback;
import com.android.vending.licensing.v2.LicensingServiceHelper;
import com.dravaren.launcher.IExpansionPolicy;
import com.dravaren.launcher.IExpansionPolicyCredentials;
import com.dravaren.security.Security;

import java.security.PublicKey;

import org.json.JSONObject;

public class GoogleExpansionPolicy implements IExpansionPolicy {
	
	final APKExpansionPolicy			m_AEP;
	final LicenseChecker    			m_LicenseChecker;
	final LicensingServiceHelper		m_LicensingHelper;

	public GoogleExpansionPolicy(Context ctx, boolean allowCache) {
		String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		
        // Construct the APKExpansionPolicy
        m_AEP = new APKExpansionPolicy(ctx, new AESObfuscator(Security.getSalt(), ctx.getPackageName(), deviceId)); 
        // When caching is not allowed, the policy is cleared so that any stored licence response
        // is dropped and the next check must ask the server.
        if (!allowCache)
        	m_AEP.resetPolicy();
        
        // The built-in key is the fallback. A STORE_CONFIG metadata entry whose JSON holds an
        // RSA_KEY field replaces it.
        PublicKey KEY = Security.getPublicKey();
        
        // Any failure here is swallowed and leaves KEY at the built-in value, including a missing
        // metadata entry, invalid JSON, a missing RSA_KEY field or a key that does not decode.
        try {
        	PackageManager pm = ctx.getPackageManager();
        	ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        	
        	final Bundle metaData = appInfo.metaData;
        	if (metaData != null) {
        		Object obj = metaData.get(ctx.getPackageName() + ".STORE_CONFIG");
        		if (obj != null) {
					JSONObject j = new JSONObject(obj.toString());
					String RSA_KEY = j.getString("RSA_KEY");
					
					if (RSA_KEY != null)
						KEY = Security.generatePublicKey(RSA_KEY);
        		}
        	}
		} catch (Throwable e) { }
		// Construct the LicenseChecker with the policy.
		String encodedKEY = Base64.encodeToString(KEY.getEncoded(), Base64.DEFAULT);
        // Both checkers receive the same base64 DER encoding of whichever key was chosen.
        m_LicenseChecker = new LicenseChecker(ctx, m_AEP, encodedKEY);
        m_LicensingHelper = new LicensingServiceHelper(ctx, encodedKEY);
	}

	@Override
	public void checkAccess(final LicenseCheckerCallback callback) {
		m_LicenseChecker.checkAccess(callback);
	}

	@Override
	public void checkAccessV2(final LicensingServiceCallback callback) {
		m_LicensingHelper.checkLicense(callback);		
	}

	@Override
	public int getExpansionURLCount() {
		return m_AEP.getExpansionURLCount();
	}

	@Override
	public String getExpansionURL(int index) {
		return m_AEP.getExpansionURL(index);
	}

	@Override
	public String getExpansionFileName(int index) {
		return m_AEP.getExpansionFileName(index);
	}

	@Override
	public long getExpansionFileSize(int index) {
		return m_AEP.getExpansionFileSize(index);
	}

	@Override
	public IExpansionPolicyCredentials getCredentials() {
		// This policy never supplies credentials, so callers always get null.
		return null;
	}

	@Override
	public void followLastLicensingUrl(Context ctx) {
		m_LicenseChecker.followLastLicensingUrl(ctx);
	}

	@Override
	public void onDestroy() {
		m_LicenseChecker.onDestroy();
		m_LicensingHelper.onDestroy();
	}
}
