/*
 * Each test builds LauncherActivity under Robolectric and checks the launcher's answer to the
 * licence check: the status text, any dialog, the activity it starts and whether it finishes. The
 * first two tests use the launcher's own policy. The others hand launcher(...) a policy whose v1
 * or v2 callback answers as the test needs. Started intents are read from the application's queue,
 * where getNextStartedActivity returns the oldest one and removes it.
 */
package com.dravaren.launcher;

import static com.dravaren.launcher.LauncherFixture.launcher;
import static com.dravaren.launcher.LauncherFixture.statusText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.licensing.v2.LicensingServiceCallback;
import com.dravaren.launcher.LauncherFixture.Policy;
import com.dravaren.launcher.google.GoogleExpansionPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherLicenceTest
{
  /**
   * The market URI of this package; the paywall and the licensing link are both expected to open
   * it.
   */
  private static final String STORE_PAGE = "market://details?id=com.dravaren.timemysteries2.gp.free";

  @Test
  public void startChecksLicenceThenShowsPaywallAndCloses()
  {
    LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    // setup() has already run create, start and resume, yet the status still shows the checking
    // text.
    assertEquals("Checking licence…", statusText(activity));
    Intent paywall = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, paywall.getAction());
    assertEquals(STORE_PAGE, paywall.getDataString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void storeConfigKeyThatDoesNotDecodeLeavesBuiltInKey()
  {
    Bundle metaData = new Bundle();
    // The meta-data key is the package name plus STORE_CONFIG, and its RSA_KEY value does not
    // decode; the outcome must match the first test.
    metaData.putString("com.dravaren.timemysteries2.gp.free.STORE_CONFIG", "{\"RSA_KEY\":\"not a key\"}");
    // The package info is changed before buildActivity, so onCreate reads the new meta-data.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .getInternalMutablePackageInfo("com.dravaren.timemysteries2.gp.free").applicationInfo.metaData = metaData;

    LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    assertEquals(STORE_PAGE, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void v1RefusalOpensLicensingUrlAndCloses()
  {
    // The v2 check allows; the test expects the v1 refusal that follows to open the store page.
    LauncherActivity activity = launcher(context -> new GoogleExpansionPolicy(context, true)
    {
      @Override
      public void checkAccessV2(LicensingServiceCallback callback)
      {
        callback.allow("signed data");
      }
    }).setup().get();

    Intent licensingUrl = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, licensingUrl.getAction());
    assertEquals(STORE_PAGE, licensingUrl.getDataString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void v1RetryShowsDialogWhoseRetryChecksAgainAndQuitCloses()
  {
    Policy policy = new Policy();
    // Refusal code 291 must give the retry dialog, not the link to the store page.
    policy.v1 = callback -> callback.dontAllow(291);
    LauncherActivity activity = launcher(policy).setup().get();

    assertEquals("This copy is not licensed.", statusText(activity));
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    assertEquals("The licence could not be checked. Please try again.", shadowOf(dialog).getMessage());
    assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click only posts the retry; idle runs it before the count is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Two checks: the first at setup and one from Retry.
    assertEquals(2, policy.v1Checks);
    assertTrue(!activity.isFinishing());

    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void applicationErrorsShowInStatusText()
  {
    Policy v2Error = new Policy();
    v2Error.v2 = callback -> callback.applicationError("no service");
    // The v2 error message is shown after the "Application error: " prefix.
    assertEquals("Application error: no service", statusText(launcher(v2Error).setup().get()));

    Policy v1Error = new Policy();
    v1Error.v1 = callback -> callback.applicationError(5);
    LauncherActivity activity = launcher(v1Error).setup().get();
    assertEquals("Application error: 5", statusText(activity));
    // Unlike a refusal, an application error leaves the launcher open.
    assertTrue(!activity.isFinishing());
  }
}
