/*
 * Drives GCM messages end to end. Each is sent as an ordered broadcast, the receiver must start
 * GCMIntentService, and that service is then built and run by hand; the notification it posts
 * under NOTIFICATION_ID is read back. The tests check four things: a message for the tm2-push
 * recipient shows its text under the app title and opens the launcher; other recipients produce
 * nothing; send errors are notified; and a service without an app id shows nothing but still
 * releases its wake lock.
 */
package com.dravaren.featurepack.ampush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import com.dravaren.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest
{
	private final Application m_App = RuntimeEnvironment.getApplication();
	/**
	 * receive builds whichever class this holds, so a test swaps in a subclass before sending.
	 */
	private Class<? extends GCMIntentService> m_Service = GCMIntentService.class;

	/** The service on an app whose assets hold no game.json, so no AMPUSH_APP_ID. */
	public static class WithoutGameJson extends GCMIntentService
	{
		@Override
		public AssetManager getAssets()
		{
			// A freshly made AssetManager has no asset paths added, so it holds no game.json.
			return new AssetManager();
		}
	}

	/** A GCM message broadcast to the app, through the receiver, handled by the service it starts. */
	private Notification receive(Intent message)
	{
		message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(m_App.getPackageName());
		m_App.sendOrderedBroadcast(message, null);
		// Idling delivers the broadcast to the receiver, which only queues the service start;
		// nothing runs the service yet.
		shadowOf(m_App.getMainLooper()).idle();

		Intent started = shadowOf(m_App).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services on its own, so the started intent is handed to
		// a newly built service and handled once.
		Robolectric.buildIntentService(m_Service, started).create().handleIntent();

		NotificationManager notifications = (NotificationManager)m_App.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when the service posted no notification, which the drop and no-app-id tests rely
		// on.
		return shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID);
	}

	@Test
	public void messageForThisAppIsNotifiedAndOpensLauncher() throws Exception
	{
		Notification notification = receive(new Intent().putExtra("recipient", "tm2-push").putExtra("msg", "New level!"));

		assertEquals("New level!", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Spark Game", notification.extras.getString(Notification.EXTRA_TITLE));
		notification.contentIntent.send();
		assertEquals(LauncherActivity.class.getName(), shadowOf(m_App).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void otherRecipientsAreDroppedAndErrorsNotified()
	{
		assertNull(receive(new Intent().putExtra("recipient", "another-app").putExtra("msg", "Not ours")));

		Notification error = receive(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// The error text embeds the message's extras as a Bundle string, so only its prefix is
		// stable enough to check.
		assertTrue(error.extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: Bundle["));
	}

	@Test
	public void withoutAppIdNothingIsShownAndWakeLockIsReleased()
	{
		m_Service = WithoutGameJson.class;
		assertNull(receive(new Intent().putExtra("recipient", "tm2-push").putExtra("msg", "New level!")));
		// The wake lock taken by the receiver must be released even on the path that shows
		// nothing.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
