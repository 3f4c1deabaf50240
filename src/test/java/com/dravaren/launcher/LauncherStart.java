/*
 * Checks nothing; it prints a trace of the launcher start under Robolectric. It prints after
 * create, after resume, then after each main looper task it runs one at a time, for up to 50
 * tasks. Each print shows the status text, the latest dialog with its visible buttons, every
 * intent started since the last print, and whether the launcher is finishing.
 */
package com.dravaren.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens LauncherActivity under Robolectric as the device, and prints what its screen shows and what it
 * started, step by step, until the main looper has nothing left to run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart
{
  @Test
  public void start()
  {
    ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
    LauncherActivity activity = controller.create().get();
    print(activity, "created");
    controller.start().resume().visible();
    print(activity, "resumed");

    // The cap of 50 ends the run even if tasks keep being posted.
    for(int step = 1; step <= 50 && !ShadowLooper.shadowMainLooper().isIdle(); step++)
    {
      ShadowLooper.shadowMainLooper().runOneTask();
      print(activity, "step " + step);
    }
  }

  private void print(LauncherActivity activity, String when)
  {
    System.out.println("[" + when + "] status: \"" + ((TextView)activity.findViewById(R.id.status_text)).getText() + "\"");

    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
    {
      System.out.println("  dialog: \"" + shadowOf(dialog).getMessage() + "\"");
      for(int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
      {
        Button button = dialog.getButton(which);
        // Buttons that are hidden or absent are skipped, so only real choices are printed.
        if (button != null && button.getVisibility() == android.view.View.VISIBLE)
          System.out.println("  button: \"" + button.getText() + "\"");
      }
    }

    // Each call removes the intent it returns, so every started activity is printed once and the
    // loop stops at null.
    for(Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null;)
      System.out.println("  started: " + started.getAction() + " " + started.getDataString() + " " + started.getComponent());

    if (activity.isFinishing())
      System.out.println("  the launcher is finishing");
  }
}
