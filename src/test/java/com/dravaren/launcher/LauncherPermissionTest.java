/*
 * Tests run the launcher's storage permission flow with SDK_INT forced to 28. The launcher gets an
 * expansion policy that downloads a source file of MAIN_SIZE, so once access is granted it goes on
 * to the download and starts the game. Dialog clicks drain the main looper before anything is
 * checked. The system's reply is fed through Activity.dispatchRequestPermissionsResult, as the
 * framework delivers it. SDK_INT is a static field shared by every test in the JVM, so restoreSdk
 * puts the saved value back after each test.
 */
package com.dravaren.launcher;

import static com.dravaren.launcher.LauncherExpansionTest.MAIN_SIZE;
import static com.dravaren.launcher.LauncherExpansionTest.assertGameStarted;
import static com.dravaren.launcher.LauncherExpansionTest.download;
import static com.dravaren.launcher.LauncherExpansionTest.sourceFile;
import static com.dravaren.launcher.LauncherFixture.launcher;
import static com.dravaren.launcher.LauncherFixture.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.dravaren.launcher.LauncherFixture.Policy;
import com.dravaren.launcher.LauncherFixture.TestLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Storage permissions, asked for on Android 6 to 9 only: here Android 9.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherPermissionTest
{
  private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
  private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  /**
   * The real SDK level, saved so that restoreSdk can put it back.
   */
  private int m_SdkInt;
  private ActivityController<TestLauncher> m_Controller;
  private TestLauncher m_Activity;

  @Before
  public void startOnAndroid9() throws Exception
  {
    m_SdkInt = Build.VERSION.SDK_INT;
    // Set by reflection because SDK_INT is a static final field. It has to be set before setup()
    // so that onCreate sees 28.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    m_Controller = launcher(new Policy());
    // The policy is swapped in between building and setup(), so the launcher's first check already
    // uses the download policy.
    m_Controller.get().expansionPolicy = download(sourceFile(), MAIN_SIZE);
    m_Activity = m_Controller.setup().get();
  }

  @After
  public void restoreSdk()
  {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", m_SdkInt);
  }

  private static AlertDialog dialog()
  {
    return (AlertDialog)ShadowDialog.getLatestDialog();
  }

  private static void click(int button)
  {
    dialog().getButton(button).performClick();
    // performClick only queues the handler's work; idle runs it so the next dialog or request
    // exists.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The system's answer to the read request, as the framework delivers it. */
  private void answer(int grantResult)
  {
    // The names and results arrays line up by index: READ is paired with grantResult.
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { READ })
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grantResult });
    // The method is not public, so it is called by reflection. Request code 100 must equal the
    // code the launcher asked with, as the first test checks.
    ReflectionHelpers.callInstanceMethod(Activity.class, m_Activity, "dispatchRequestPermissionsResult",
      ClassParameter.from(int.class, 100), ClassParameter.from(Intent.class, data));
  }

  @Test
  public void firstRequestIsExplainedThenGrantLeadsToDownload() throws Exception
  {
    assertEquals("The game needs access to storage to keep its data files.", shadowOf(dialog()).getMessage());
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(100, shadowOf(m_Activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] { READ }, shadowOf(m_Activity).getLastRequestedPermission().requestedPermissions);

    // The permissions are granted on the shadow before the answer arrives, so the launcher's later
    // checks find READ and WRITE granted.
    shadowOf(m_Activity.getApplication()).grantPermissions(READ, WRITE);
    answer(PackageManager.PERMISSION_GRANTED);
    waitUntil(m_Activity::isFinishing);
    assertGameStarted(m_Activity);
  }

  @Test
  public void denialIsExplainedThenSettingsAndResumeChecksAgain() throws Exception
  {
    click(AlertDialog.BUTTON_POSITIVE);
    // Rationale true after a denial means the user can still be asked, which gives the
    // Retry/Cancel dialog.
    shadowOf(m_Activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
    answer(PackageManager.PERMISSION_DENIED);
    assertEquals("Retry", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());

    click(AlertDialog.BUTTON_POSITIVE);
    // Rationale false after a second denial means the system will not ask again, so the launcher
    // sends the user to Settings.
    shadowOf(m_Activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
    answer(PackageManager.PERMISSION_DENIED);
    assertEquals("The game needs access to storage. Please allow it in Settings.", shadowOf(dialog()).getMessage());
    assertEquals("Settings", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());

    click(AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(m_Activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // Application details are opened for this package through a package: URI.
    assertEquals("package:com.dravaren.timemysteries2.gp.free", settings.getDataString());

    shadowOf(m_Activity.getApplication()).grantPermissions(READ, WRITE);
    // Pause then resume stands in for coming back from Settings; the resume checks again and now
    // finds access granted.
    m_Controller.pause().resume();
    waitUntil(m_Activity::isFinishing);
    assertGameStarted(m_Activity);
  }

  @Test
  public void cancelCloses()
  {
    click(AlertDialog.BUTTON_POSITIVE);
    shadowOf(m_Activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
    answer(PackageManager.PERMISSION_DENIED);

    // Cancel on the retry dialog closes the launcher.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(m_Activity.isFinishing());
  }
}
