/*
 * Forwards any button press on the dialog it is attached to into the launcher activity's
 * continueOnValidLicense step.
 */
package com.dravaren.launcher;

import android.content.DialogInterface;

class ContinueOnValidLicenseListener implements DialogInterface.OnClickListener
{
  final LauncherActivity activity;

  ContinueOnValidLicenseListener(LauncherActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The dialog and the button pressed are ignored, so every button of the dialog resumes the
    // launch in the same way.
    activity.continueOnValidLicense();
  }
}
