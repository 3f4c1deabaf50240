/*
 * Configures the expansion-file downloader service: it names the alarm receiver class used to wake
 * it, supplies a Google expansion policy, and on creation publishes the running instance in a
 * static field for other code to reach.
 */
package com.dravaren.launcher;

import android.app.Service;
import android.content.Context;

import com.android.vending.expansion.downloader.IExpansionPolicy;
import com.android.vending.expansion.downloader.impl.DownloaderService;
import com.dravaren.launcher.google.GoogleExpansionPolicy;

public class LauncherDownloaderService extends DownloaderService 
{
	public static Service INJECT_SERVICE;

	@Override
	public String getAlarmReceiverClassName() 
	{
		return LauncherAlarmReceiver.class.getName();
	}

	@Override
	public IExpansionPolicy getExpansionPolicy(Context context) 
	{
		return new GoogleExpansionPolicy(context, false);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Set after super.onCreate, so the field refers to a service whose base setup has run;
		// nothing here clears it.
		INJECT_SERVICE = this;
	}
}
