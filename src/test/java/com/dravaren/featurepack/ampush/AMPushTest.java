/*
 * Checks under Robolectric how the started game's push feature behaves with and without Google
 * Play services on the shadow package manager. With them, a registration request ends in one
 * setRegistrationId call to the engine, carrying the same id the feature reports, and that id
 * reads as empty once the app's version code changes. Without them, an error dialog shows at start
 * and a request yields neither a call nor an id.
 */
package com.dravaren.featurepack.ampush;

import static com.dravaren.launcher.LauncherFixture.waitUntil;
import static com.dravaren.timemysteries2.gp.free.GameFixture.engineHeard;
import static com.dravaren.timemysteries2.gp.free.GameFixture.feature;
import static com.dravaren.timemysteries2.gp.free.GameFixture.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dravaren.timemysteries2.gp.free.TM2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AMPushTest
{
	private static PackageManager packageManager()
	{
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	@Test
	public void registrationReachesEngineAndIsDroppedAfterUpdate() throws Exception
	{
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Registering a package under the Play services name before the game starts is what sets
		// this test apart from the second one.
		shadowOf(packageManager()).installPackage(playServices);
		AMPush push = feature(game().get(), "m_AMPush");

		push.requestRegistrationId("1234567890");
		// The request completes off the test thread; waitUntil keeps idling the main looper until
		// the engine has heard the call.
		waitUntil(() -> engineHeard().stream().anyMatch(call -> call.startsWith("setRegistrationId(")));

		String heard = engineHeard().stream().filter(call -> call.startsWith("setRegistrationId(")).findFirst().get();
		String id = push.getRegistrationId();
		assertFalse(id.isEmpty());
		assertEquals("setRegistrationId(" + id + ")", heard);

		// The installed app's versionCode becomes 2 with no new request, and the same feature then
		// reports an empty id.
		shadowOf(packageManager()).getInternalMutablePackageInfo("com.dravaren.timemysteries2.gp.free").versionCode = 2;
		assertEquals("", push.getRegistrationId());
	}

	@Test
	public void withoutPlayServicesErrorDialogShowsAndNothingIsRequested()
	{
		TM2Activity game = game().get();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));

		AMPush push = feature(game, "m_AMPush");
		push.requestRegistrationId("1234567890");
		// Idling once lets any posted work run, so the missing call is checked after it would have
		// arrived.
		shadowOf(game.getMainLooper()).idle();
		assertTrue(engineHeard().stream().noneMatch(call -> call.startsWith("setRegistrationId(")));
		assertEquals("", push.getRegistrationId());
	}
}
