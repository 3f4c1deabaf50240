/*
 * Closes the launcher activity when any button of its dialog is pressed; createLicenceCheckDialog
 * uses it for the quit button.
 */
package com.dravaren.launcher;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener
{
  final LauncherActivity activity;

  FinishActivityListener(LauncherActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    activity.finish();
  }
}
