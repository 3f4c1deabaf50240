/*
 * Builds TestLauncher activities for the launcher tests. Each is created from an ACTION_MAIN
 * intent that names LauncherActivity in the game's package, and its licence policy, expansion
 * policy and assets can be replaced by fields set before setup. Policy is a configurable
 * IExpansionPolicy whose checks call back at once with whatever v1 and v2 hold. waitUntil pumps
 * the main looper so that reports posted from background threads get delivered.
 */
package com.dravaren.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.v2.LicensingServiceCallback;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Behind the licence check: a launcher whose policies are the test's own, started as the manifest's LauncherActivity.
 */
public class LauncherFixture
{
  static class TestLauncher extends LauncherActivity
  {
    /**
     * Given the activity, so a policy could be built from it; launcher(IExpansionPolicy) ignores
     * it and returns the same instance on every call.
     */
    Function<LauncherActivity, IExpansionPolicy> licensePolicy;
    IExpansionPolicy expansionPolicy;
    AssetManager assets;

    @Override
    public IExpansionPolicy getLicensePolicy()
    {
      // Must be set before setup; launcher() sets it right after building the activity.
      return licensePolicy.apply(this);
    }

    @Override
    public IExpansionPolicy getExpansionPolicy()
    {
      // Null falls back to LauncherActivity's own policy, as in the unlicensed case of
      // downloadFailuresShowTheirStatus.
      return expansionPolicy != null ? expansionPolicy : super.getExpansionPolicy();
    }

    @Override
    public AssetManager getAssets()
    {
      return assets != null ? assets : super.getAssets();
    }
  }

  /** A policy that allows both checks and names the given files (URL, name, size), unless told otherwise. */
  static class Policy implements IExpansionPolicy
  {
    Consumer<LicensingServiceCallback> v2 = callback -> callback.allow("signed data");
    Consumer<LicenseCheckerCallback> v1 = callback -> callback.allow(0x0100);
    /**
     * Counts every checkAccess call, the downloader's own licence check included.
     */
    int v1Checks = 0;
    /**
     * With the empty defaults the count is 0, which ExpansionDownloader treats as having no URLs
     * and reports as FAILED_FETCHING_URL.
     */
    String[] urls = {};
    String[] names = {};
    long[] sizes = {};

    public int getExpansionURLCount() { return urls.length; }
    /**
     * urls, names and sizes must have the same length; an index past any of them throws.
     */
    public String getExpansionURL(int index) { return urls[index]; }
    public String getExpansionFileName(int index) { return names[index]; }
    public long getExpansionFileSize(int index) { return sizes[index]; }
    public void followLastLicensingUrl(Context context) { }
    public void checkAccess(LicenseCheckerCallback callback) { v1Checks++; v1.accept(callback); }
    public void checkAccessV2(LicensingServiceCallback callback) { v2.accept(callback); }
    public IExpansionPolicyCredentials getCredentials() { return null; }
    public void onDestroy() { }
  }

  static ActivityController<TestLauncher> launcher(Function<LauncherActivity, IExpansionPolicy> licensePolicy)
  {
    Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(
      new ComponentName("com.dravaren.timemysteries2.gp.free", LauncherActivity.class.getName()));
    // buildActivity only constructs the activity; no lifecycle step runs until the test calls
    // setup, so fields set in between take effect.
    ActivityController<TestLauncher> controller = Robolectric.buildActivity(TestLauncher.class, intent);
    controller.get().licensePolicy = licensePolicy;
    return controller;
  }

  static ActivityController<TestLauncher> launcher(IExpansionPolicy policy)
  {
    return launcher(activity -> policy);
  }

  static String statusText(LauncherActivity activity)
  {
    return ((TextView)activity.findViewById(R.id.status_text)).getText().toString();
  }

  /** Runs the main looper until the condition holds; background threads go on meanwhile. */
  public static void waitUntil(BooleanSupplier condition) throws InterruptedException
  {
    // Gives up after 10 seconds, sleeping 5 ms between checks so background threads can progress.
    for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5))
    {
      if (System.currentTimeMillis() > end)
        fail("timed out");

      // Idling runs the Runnables posted to the main looper, such as ExpansionDownloader's state
      // and progress reports.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
