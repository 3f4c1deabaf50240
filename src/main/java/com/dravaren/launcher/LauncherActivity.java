/*
 * Gates the start of the game: it runs a V2 then a V1 license check, makes sure the expansion
 * files listed in the asset game.json are on storage, and then starts the game activity named in
 * the manifest metadata and closes itself. Control runs through setLaunchState, which stores the
 * new LaunchState and calls its onEnter handler; handlers often call setLaunchState again, so one
 * transition can run a whole chain before returning. Asynchronous events re-enter the chain:
 * license callbacks, permission dialogs and onRequestPermissionsResult, onResume after a trip to
 * the settings screen, and the downloader's onDownloadStateChanged and onDownloadProgress calls.
 * The launch state, the download state and the views bound in initializeDownloadUI are shared by
 * all of these paths. onCreate binds the views before the first status update, because the UI
 * helpers use those fields.
 */
package com.dravaren.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.v2.LicensingServiceCallback;
import com.dravaren.launcher.google.GoogleExpansionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity implements IDownloaderClient
{
  private static final String TAG = "SparkLauncher";

  // Preferences
  private SharedPreferences m_SharedPreferences;

  // State
  private LaunchState m_LaunchState = LaunchState.CheckLicenseV2;

  // Download state
  private int m_State = -1;
  /**
   * Bound in initializeDownloadUI and hidden there; onDownloadStateChanged enables or disables it
   * depending on the download state.
   */
  private Button m_CancelButton;
  private Button m_RetryButton;
  /**
   * Null until startDownload runs; the retry button replaces it with a new instance, and onDestroy
   * interrupts whichever instance is current.
   */
  private ExpansionDownloader m_Downloader;
  /**
   * The pause/cancel area and the retry area below are kept opposite by onDownloadStateChanged:
   * exactly one of them is visible.
   */
  private View m_Dashboard;
  private View m_RetryDashboard;
  /**
   * Normal progress bar; m_ErrorProgressBar takes its place in the failure states, and
   * onDownloadProgress keeps both at the same values.
   */
  private ProgressBar m_ProgressBar;
  private ProgressBar m_ErrorProgressBar;
  private TextView m_StatusText;

  /**
   * setLaunchState runs a handler for every state except WaitForResponse and WaitForResume. Those
   * two only hold the sequence until onRequestPermissionsResult or onResume moves it on.
   */
  private enum LaunchState
  {
    CheckLicenseV2,
    CheckLicense,
    CheckExpansionFiles,
    Launch,
    Download,
    RequestRead,
    RequestWrite,
    WaitForResponse,
    WaitForResume,
    Failed,
    Exit;
  }

  /**
   * Reads until end of stream in chunks of up to 4096 bytes and decodes each chunk with the
   * platform default charset; closing the stream is left to the caller.
   */
  private String readInputStream(InputStream inputStream) throws IOException
  {
    final StringBuffer stringBuffer = new StringBuffer();

    byte[] b = new byte[4096];

    for(int bytesRead; (bytesRead = inputStream.read(b)) != -1;)
    {
      stringBuffer.append(new String(b, 0, bytesRead));
    }

    return stringBuffer.toString();
  }

  /**
   * Pairs an expansion file name with the size expected for it; expansionFilesDelivered uses both
   * to test whether the file is present.
   */
  private static class ExpansionFile
  {
    public final String File;
    public final long FileSize;

    ExpansionFile(String file, long fileSize)
    {
      this.File = file;
      this.FileSize = fileSize;
    }
  }

  /**
   * Builds the name as kind, version code, package name and ".obb". For example, main, version 12
   * and package com.example.game give "main.12.com.example.game.obb", and the patch file gives
   * "patch.12.com.example.game.obb".
   */
  public static String getExpansionAPKFileName(Context context, boolean mainFileName, int versionCode)
  {
    String str = "";

    if (mainFileName)
      str = "main.";
    else {
      str = "patch.";
    }
    str += versionCode + "." + context.getPackageName() + ".obb";

    return str;
  }

  /**
   * Both versions default to the app's versionCode and both sizes default to 0, and a file is
   * listed only when its version and size are positive. So the result holds zero, one or two
   * entries, main first. For example, {"obb_main_size": 1000} with versionCode 7 yields only
   * main.7.<package>.obb of size 1000. Read and parse failures are rethrown as Exception with the
   * cause attached.
   */
  private ExpansionFile[] getExpansionFiles() throws Exception
  {
    try
    {
      final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

      final InputStream instream = getAssets().open("game.json");
      final String content = readInputStream(instream);
      instream.close();

      final JSONObject json = new JSONObject(content);

      final int mainFileVersion = json.optInt("obb_main_version", packageInfo.versionCode);
      final int mainFileSize = json.optInt("obb_main_size", 0);
      final int patchFileVersion = json.optInt("obb_patch_version", packageInfo.versionCode);
      final int patchFileSize = json.optInt("obb_patch_size", 0);

      final List<ExpansionFile> result = new ArrayList<ExpansionFile>();

      if (mainFileVersion > 0 && mainFileSize > 0)
      {
        final ExpansionFile expansionFile =
          new ExpansionFile(getExpansionAPKFileName(this, true, mainFileVersion), mainFileSize);
        result.add(expansionFile);
      }

      if (patchFileVersion > 0 && patchFileSize > 0)
      {
        final ExpansionFile expansionFile =
          new ExpansionFile(getExpansionAPKFileName(this, false, patchFileVersion), patchFileSize);
        result.add(expansionFile);
      }

      return result.toArray(new ExpansionFile[0]);
    }
    catch(IOException e)
    {
      throw new Exception("Failed to open game.json. Please check you assets.", e);
    }
    catch(JSONException e)
    {
      throw new Exception("Failed to parse game.json.", e);
    }
  }

  /**
   * Returns true only when the configured list is non-empty and every file in it is found. A read
   * or parse error in getExpansionFiles is printed and treated like an empty list, so it also
   * yields false and leads toward a download.
   */
  private boolean expansionFilesDelivered()
  {
    ExpansionFile[] expansionFiles = null;

    try
    {
      expansionFiles = getExpansionFiles();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    if (expansionFiles == null || expansionFiles.length <= 0)
    {
      Log.e(TAG, "Internal: List of expansion files is empty. Check your project configuration.");
      return false;
    }

    try
    {
      // The save path is resolved here only for the log line; a failure here is printed and does
      // not stop the check.
      Log.v(TAG, "Checking expansion files at \"" + ExpansionDownloader.getSaveFilePath(this) + "\":");
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    boolean result = true;

    // The loop does not stop at the first missing file, so every file's status is logged; a
    // SecurityException while checking counts as not found.
    for(final ExpansionFile expansionFile : expansionFiles)
    {
      boolean exists = false;

      try
      {
        exists = ExpansionDownloader.doesFileExist(this, expansionFile.File, expansionFile.FileSize, false);
      }
      catch(SecurityException ex)
      {
      }

      Log.v(TAG, "    \"" + expansionFile.File + "\": " + (exists ? "Found" : "Not found"));

      if (!exists)
        result = false;
    }

    return result;
  }

  /**
   * Must run before onDownloadStateChanged or setStatusText, because both use the fields bound
   * here. The pause button stays hidden for good, and the retry button stays hidden until
   * startDownload shows it.
   */
  private void initializeDownloadUI()
  {
    setContentView(R.layout.main);

    m_ProgressBar = findViewById(R.id.progress_bar);
    m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
    m_StatusText = findViewById(R.id.status_text);
    m_Dashboard = findViewById(R.id.pause_cancel_buttons);
    m_RetryDashboard = findViewById(R.id.retry_buttons);
    m_CancelButton = findViewById(R.id.cancel_download_button);
    m_RetryButton = findViewById(R.id.retry_download_button);
    Button pauseButton = findViewById(R.id.pause_download_button);

    pauseButton.setVisibility(View.GONE);
    m_RetryButton.setVisibility(View.GONE);
    m_CancelButton.setVisibility(View.GONE);
    m_StatusText.setText("");

    m_CancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        m_Downloader.requestAbortDownload();
      }
    });

    m_RetryButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The retry button acts only while the launch is in the Download state. It interrupts the
        // current worker and starts a fresh ExpansionDownloader in its place, so the field always
        // holds the instance that onDestroy should interrupt.
        if (m_LaunchState == LaunchState.Download)
        {
          // Request to reconnect and startup again.
          m_Downloader.interrupt();
          m_Downloader = new ExpansionDownloader(LauncherActivity.this);
          m_Downloader.start();
        }
      }
    });
  }

  /**
   * Reads the meta-data of this activity's own manifest entry. It returns null when there is no
   * meta-data, when the key is absent or when the component is not found. Non-string values are
   * turned into strings with toString.
   */
  private String getMetaDataString(String key)
  {
    try
    {
      final PackageManager packageManager = getPackageManager();
      final ActivityInfo ai = packageManager.getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);

      if (ai.metaData != null)
      {
        Object val = ai.metaData.get(key);

        if (val != null)
          return val.toString();
      }
    }
    catch(PackageManager.NameNotFoundException e)
    {
    }

    return null;
  }

  /**
   * Starts the game's activity and closes the launcher.
   */
  private void launchGameActivity()
  {
    Intent intent = new Intent();
    // The target class comes from the SPARK_GAME_ACTIVITY meta-data entry of the launcher's
    // manifest entry.
    intent.setClassName(this, getMetaDataString("SPARK_GAME_ACTIVITY"));

    final PendingIntent pendingIntent;

    // FLAG_IMMUTABLE was added in API 23, so it is combined with FLAG_UPDATE_CURRENT only from
    // that level on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      pendingIntent =
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    else
    {
      pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    try
    {
      // If the intent was cancelled, the error is only printed and the launcher still finishes
      // below.
      pendingIntent.send();
    }
    catch(PendingIntent.CanceledException e)
    {
      e.printStackTrace();
    }

    // Calling overridePendingTransition(0, 0) right after finish suppresses the closing animation,
    // so the hand-over to the game shows no transition.
    finish();
    overridePendingTransition(0, 0);
  }

  /**
   * Shows a dialog that leads to a permission request. It returns true when a dialog was shown and
   * false below API 23. shouldGoToSettings is true once markAsAsked has stored false for this
   * permission. With neither the rationale flag nor the stored flag set, the request is a first
   * one: an OK-only dialog leads to the system prompt. If the system asks for a rationale, Retry
   * and Cancel are offered and lead to the prompt again. If the permission was asked before and no
   * rationale is due, the dialog offers to open the app's settings page and waits for onResume.
   */
  @TargetApi(23)
  boolean requestPermissionWithPrettyPlease(String permission, int code)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      final boolean shouldExplain = shouldShowRequestPermissionRationale(permission);
      final boolean shouldGoToSettings = !shouldWeAsk(permission);
      final boolean shouldAlwaysExplain = !shouldExplain && !shouldGoToSettings;

      Log.v(TAG, "Should we ask:        " + (shouldWeAsk(permission) ? "Yes" : "No"));
      Log.v(TAG, "Should explain:       " + (shouldExplain ? "Yes" : "No"));
      Log.v(TAG, "Should we always explain: Yes");
      Log.v(TAG, "Should show settings: " + (shouldGoToSettings ? "Yes" : "No"));

      int message = R.string.permission_retry_rationale;
      final int buttonOk;
      final int buttonCancel;
      final LaunchState nextState;

      if (shouldAlwaysExplain)
      {
        nextState = LaunchState.WaitForResponse;
        buttonOk = android.R.string.ok;
        buttonCancel = 0;
        message = R.string.permission_retry_rationale;
      }
      else if (shouldExplain)
      {
        nextState = LaunchState.WaitForResponse;
        buttonOk = R.string.text_button_retry;
        buttonCancel = R.string.text_button_cancel;
        message = R.string.permission_retry_rationale;
      }
      else if (shouldGoToSettings)
      {
        nextState = LaunchState.WaitForResume;
        buttonOk = R.string.text_button_settings;
        buttonCancel = R.string.text_button_cancel;
        message = R.string.permission_settings_rationale;
      }
      else
      {
        return false;
      }

      // The next state is set before the request or the settings screen starts. That way
      // onRequestPermissionsResult, which acts only in WaitForResponse, or onResume, which acts
      // only in WaitForResume, can pick the flow back up.
      final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          setLaunchState(nextState);
          LauncherActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // This is the settings branch; it opens the app's details page, and the launch
              // continues in onResume.
              if (!shouldAlwaysExplain && !shouldExplain)
              {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
              }
              else
              {
                // The permission is marked as asked before the system prompt, so a later refusal
                // with no rationale leads to the settings branch.
                markAsAsked(permission);
                requestPermissions(new String[] {
                  permission
                }, code);
              }
            }
          });
        }
      };

      final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          setLaunchState(LaunchState.Exit);
          dialog.dismiss();
        }
      };

      // The button handlers set the state when clicked, so by the time the dialog closes after a
      // click the state is WaitForResponse, WaitForResume or Exit and nothing happens here. If the
      // dialog is closed by back or by an outside touch, the request state is still in place, and
      // this listener ends the launcher through Exit.
      final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          if (m_LaunchState != LaunchState.WaitForResponse && m_LaunchState != LaunchState.WaitForResume &&
            m_LaunchState != LaunchState.Exit)
          {
            setLaunchState(LaunchState.Exit);

            if (dialog != null)
              dialog.dismiss();
          }
        }
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // A zero resource id means no button, so the first-request dialog gets only OK.
      if (buttonOk != 0)
        builder.setPositiveButton(buttonOk, okListener);

      if (buttonCancel != 0)
        builder.setNegativeButton(buttonCancel, cancelListener);

      AlertDialog dialog = builder.setMessage(message).setOnDismissListener(dismissListener).setCancelable(true)
        .create();
      dialog.show();

      return true;
    }
    else
    {
      return false;
    }
  }

  @TargetApi(23)
  boolean hasReadPermission()
  {
    // Read access is treated as granted from API 29 on and below API 23; only on API 23 to 28 is
    // the runtime grant checked.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
      checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  @TargetApi(23)
  boolean hasWritePermission()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
      checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  @TargetApi(23)
  boolean requestReadPermission()
  {
    // Request code 100 means read access and 101 means write access; onRequestPermissionsResult
    // uses these codes to tell the results apart.
    return requestPermissionWithPrettyPlease(Manifest.permission.READ_EXTERNAL_STORAGE, 100);
  }

  @TargetApi(23)
  boolean requestWritePermission()
  {
    return requestPermissionWithPrettyPlease(Manifest.permission.WRITE_EXTERNAL_STORAGE, 101);
  }

  private boolean shouldWeAsk(String permission)
  {
    // The flag is stored under the permission name in the private "Launcher" preferences. It reads
    // true until markAsAsked stores false, and the value survives restarts of the app.
    return m_SharedPreferences.getBoolean(permission, true);
  }

  private void markAsAsked(String permission)
  {
    m_SharedPreferences.edit().putBoolean(permission, false).apply();
  }

  /**
   * Enter given state
   */
  private void setLaunchState(LaunchState state)
  {
    Log.v(TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + state.toString() + "\"");

    // The previous state is kept before the assignment because handlers receive it. The field is
    // set before the dispatch so that handlers and nested setLaunchState calls see the new state.
    // A chain such as CheckExpansionFiles to Launch runs entirely inside the outer call.
    final LaunchState lastState = m_LaunchState;
    m_LaunchState = state;

    // WaitForResponse and WaitForResume fall to default and run nothing.
    switch(m_LaunchState)
    {
      case CheckLicenseV2:
        onEnterCheckLicenseV2(lastState);
        break;

      case CheckLicense:
        onEnterCheckLicense(lastState);
        break;

      case CheckExpansionFiles:
        onEnterCheckExpansionFiles(lastState);
        break;

      case Launch:
        onEnterLaunch(lastState);
        break;

      case Download:
        onEnterDownload(lastState);
        break;

      case RequestRead:
        onEnterRequestRead(lastState);
        break;

      case RequestWrite:
        onEnterRequestWrite(lastState);
        break;

      case Failed:
        onEnterFailed(lastState);
        break;

      case Exit:
        onEnterExit(lastState);
        break;

      default:
        break;
    }
  }

  private void onEnterCheckLicenseV2(LaunchState lastState)
  {
    checkLicenseV2();
  }

  private void onEnterCheckLicense(LaunchState lastState)
  {
    checkLicense();
  }

  /**
   * Present files lead to Launch. Missing files with read access lead to Download. Missing files
   * without read access lead to RequestRead, which comes back here once access is granted.
   */
  private void onEnterCheckExpansionFiles(LaunchState lastState)
  {
    final boolean canRead = hasReadPermission();
    Log.v(TAG, "Has READ access to SDCARD:  " + (canRead ? "Yes" : "No"));

    if (expansionFilesDelivered())
    {
      setLaunchState(LaunchState.Launch);
    }
    else
    {
      if (canRead)
        setLaunchState(LaunchState.Download);
      else
        setLaunchState(LaunchState.RequestRead);
    }
  }

  private void onEnterLaunch(LaunchState lastState)
  {
    launchGameActivity();
  }

  private void onEnterDownload(LaunchState lastState)
  {
    // The download UI is reset to IDLE (1) before write access is checked.
    onDownloadStateChanged(1);

    final boolean canWrite = hasWritePermission();
    Log.v(TAG, "Has WRITE access to SDCARD: " + (canWrite ? "Yes" : "No"));

    if (canWrite)
    {
      startDownload();
    }
    else
      setLaunchState(LaunchState.RequestWrite);
  }

  /**
   * If access is already there, for example after returning from the settings page, the files are
   * checked again. Otherwise a dialog is shown, and the launch moves to Failed only when no dialog
   * could be shown.
   */
  private void onEnterRequestRead(LaunchState lastState)
  {
    if (hasReadPermission())
      setLaunchState(LaunchState.CheckExpansionFiles);
    else
    {
      if (!requestReadPermission())
        setLaunchState(LaunchState.Failed);
    }
  }

  private void onEnterRequestWrite(LaunchState lastState)
  {
    if (hasWritePermission())
      setLaunchState(LaunchState.CheckExpansionFiles);
    else
    {
      if (!requestWritePermission())
        setLaunchState(LaunchState.Failed);
    }
  }

  /**
   * Shows the FAILED (19) download status before finishing.
   */
  private void onEnterFailed(LaunchState lastState)
  {
    onDownloadStateChanged(19);
    finish();
  }

  private void onEnterExit(LaunchState lastState)
  {
    // The state is written directly, without setLaunchState, so no handler runs, and onResume does
    // not react because the state is not WaitForResume.
    m_LaunchState = LaunchState.CheckExpansionFiles;
    finish();
  }

  // /////////////////////////////////////////////////////////////////////////
  // // LICENSE CHECK V2 ////////////////////////////////////////////////////
  private void checkLicenseV2()
  {
    Log.i(TAG, "Checking license V2...");
    setStatusText(getString(R.string.checking_license));

    // getLicensePolicy builds a new policy object on each call.
    IExpansionPolicy expansionPolicy = getLicensePolicy();
    if (expansionPolicy == null)
    {
      // License cannot be verified
      Log.i(TAG, "    No expansion policy. License cannot be verified.");
      setLaunchState(LaunchState.CheckLicense);
    }
    else
    {
      // Check the license V2.
      expansionPolicy.checkAccessV2(new LicensingServiceCallback()
      {
        @Override
        public void allow(String callbackData)
        {
          // Each callback returns early when the activity is already finishing, so a late answer
          // cannot restart the flow or show UI.
          if (isFinishing())
          {
            return;
          }

          Log.i(TAG, "    Product is licensed (V2).");
          setStatusText("");

          // The next check is posted to the UI thread because setLaunchState reaches views and
          // dialogs.
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              continueOnValidLicenseV2();
            }
          });
        }

        @Override
        public void dontAllow(PendingIntent callbackData)
        {
          if (isFinishing())
          {
            return;
          }

          try
          {
            showPaywall(callbackData);
          }
          catch(IntentSender.SendIntentException e)
          {
            Log.e(TAG, "Error launching paywall", e);
          }

          // The launcher closes whether or not the paywall could be started.
          finish();
        }

        @Override
        public void applicationError(String errorCode)
        {
          if (isFinishing())
          {
            return;
          }

          // This is a polite way of saying the developer made a mistake
          // while setting up or calling the license checker library.
          // Please examine the error code and fix the error.
          Log.e(LauncherActivity.TAG, "  Application error: " + errorCode);

          // The string error code is put into the application_error format string, which is then
          // shown as status text.
          final String result = String.format(getString(R.string.application_error), errorCode);
          setStatusText(result);
          Dialog dialog = createApplicationErrorDialog(errorCode);
          if (dialog != null)
            dialog.show();
        }
      });
    }
  }

  private void showPaywall(PendingIntent callbackData) throws IntentSender.SendIntentException
  {
    // The paywall starts with no fill-in intent and no flags.
    startIntentSender(callbackData.getIntentSender(), null, 0, 0, 0);
  }

  private void continueOnValidLicenseV2()
  {
    Log.i(TAG, "Checking license with expansion files...");
    // A valid V2 license does not launch on its own; the V1 check still runs next.
    setLaunchState(LaunchState.CheckLicense);
  }

  // /////////////////////////////////////////////////////////////////////////
  // // LICENSE CHECK V1 ////////////////////////////////////////////////////
  private void checkLicense()
  {
    Log.i(TAG, "Checking license...");
    setStatusText(getString(R.string.checking_license));

    IExpansionPolicy expansionPolicy = getLicensePolicy();
    if (expansionPolicy == null)
    {
      // License cannot be verified
      Log.i(TAG, "    No expansion policy. License cannot be verified.");
      setLaunchState(LaunchState.CheckExpansionFiles);
    }
    else
    {
      // Check the license
      expansionPolicy.checkAccess(new LicenseCheckerCallback()
      {
        @Override
        public void allow(int reason)
        {
          if (isFinishing())
          {
            return;
          }

          Log.i(TAG, "    Product is licensed.");
          setStatusText("");

          runOnUiThread(new Runnable()
          {
            public void run()
            {
              continueOnValidLicense();
            }
          });
        }

        @Override
        public void dontAllow(int reason)
        {
          if (isFinishing())
          {
            return;
          }

          // 291 is the policy's RETRY reason
          if (reason != 291)
          {
            // Any reason other than RETRY means the server answered
            // authoritatively that the user can't use this application,
            // so we close down the activity.
            expansionPolicy.followLastLicensingUrl(LauncherActivity.this);
            finish();
          }
          else
          {
            setStatusText(getString(R.string.dont_allow));
            Log.i(TAG, "    Product is not licensed.");

            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                // Only the 291 case reaches this branch, so retry is true and the dialog offers
                // Retry.
                boolean retry = reason == 291;
                Dialog dialog = createLicenceCheckDialog(expansionPolicy, retry, null);
                dialog.show();
              }
            });
          }
        }

        @Override
        public void applicationError(int errorCode)
        {
          if (isFinishing())
          {
            return;
          }

          // This is a polite way of saying the developer made a mistake
          // while setting up or calling the license checker library.
          // Please examine the error code and fix the error.
          Log.e(LauncherActivity.TAG, "  Application error: " + applicationErrorCodeToString(errorCode));

          // The status text gets the raw integer code, while the log line above gets the symbolic
          // name.
          final String result = String.format(getString(R.string.application_error), errorCode);
          setStatusText(result);
          Dialog dialog = createApplicationErrorDialog(errorCode);
          if (dialog != null)
            dialog.show();
        }
      });
    }
  }

  /**
   * If read access exists and the files are present, the game starts directly without going
   * through the state sequence. Otherwise CheckExpansionFiles decides between a download and a
   * permission request. ContinueOnValidLicenseListener also calls this method from a dialog
   * button.
   */
  final void continueOnValidLicense()
  {
    Log.i(TAG, "Checking for expansion files...");

    final boolean canRead = hasReadPermission();
    final boolean canWrite = hasWritePermission();

    Log.v(TAG, "Has READ access to SDCARD:  " + (canRead ? "Yes" : "No"));
    Log.v(TAG, "Has WRITE access to SDCARD: " + (canWrite ? "Yes" : "No"));

    if (canRead && expansionFilesDelivered())
    {
      Log.i(TAG, "Launching game...");
      launchGameActivity();
    }
    else
    {
      Log.i(TAG, "Expansion files not found.");
      setLaunchState(LaunchState.CheckExpansionFiles);
    }
  }

  /**
   * The dialog cannot be cancelled, so the user has to pick Quit or the positive button. If a
   * pending intent is given, its message and paywall button are set after the retry ones and
   * replace them. With retry false and no pending intent, only the title and Quit remain.
   */
  private Dialog createLicenceCheckDialog(final IExpansionPolicy expansionPolicy, final boolean retry,
    final PendingIntent pendingIntent)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title)
      .setNegativeButton(R.string.quit_button, new FinishActivityListener(this)).setCancelable(false);

    if (retry)
    {
      builder.setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body);
      builder.setPositiveButton(retry ? R.string.retry_button : R.string.restore_access_button,
        new DialogInterface.OnClickListener()
        {
          boolean m_Retry = retry;

          public void onClick(DialogInterface dialog, int which)
          {
            if (m_Retry)
            {
              // Retry calls checkLicense directly, not setLaunchState, so the launch state stays
              // as it was.
              checkLicense();
            }
            else
            {
              expansionPolicy.followLastLicensingUrl(LauncherActivity.this);
              finish();
            }
          }
        });
    }

    if (pendingIntent != null)
    {
      builder.setMessage(R.string.unlicensed_dialog_with_paywal_body);

      builder.setPositiveButton(R.string.show_paywall_button, new DialogInterface.OnClickListener()
      {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          try
          {
            showPaywall(pendingIntent);
          }
          catch(IntentSender.SendIntentException e)
          {
            Log.e("SparkLauncher", "Error launching paywall", e);
          }

          finish();
        }
      });
    }

    return builder.create();
  }

  /**
   * Turns the license error code into a symbolic name plus the number. For example, 5 gives
   * "ERROR_INVALID_PUBLIC_KEY (5)" and 9 gives "Unknown Error (9)".
   */
  private String applicationErrorCodeToString(int applicationError)
  {
    String applicationErrorSymbol = "Unknown Error";
    switch(applicationError)
    {
      case 1:
        applicationErrorSymbol = "ERROR_INVALID_PACKAGE_NAME";
        break;
      case 2:
        applicationErrorSymbol = "ERROR_NON_MATCHING_UID";
        break;
      case 3:
        applicationErrorSymbol = "ERROR_NOT_MARKET_MANAGED";
        break;
      case 4:
        applicationErrorSymbol = "ERROR_CHECK_IN_PROGRESS";
        break;
      case 5:
        applicationErrorSymbol = "ERROR_INVALID_PUBLIC_KEY";
        break;
      case 6:
        applicationErrorSymbol = "ERROR_MISSING_PERMISSION";
        break;
    }
    return applicationErrorSymbol + " (" + applicationError + ")";
  }

  // ////////////////////////////////////////////////////////////////////////////
  // UI
  // ////////////////////////////////////////////////////////////////////////////
  private Dialog createApplicationErrorDialog(int applicationError)
  {
    // Returns null; both callers check for null before calling show.
    return null;
  }

  private Dialog createApplicationErrorDialog(String errorCode)
  {
    return null;
  }

  /**
   * The update is posted to the UI thread, so license callbacks can call this from any thread.
   */
  private void setStatusText(final String result)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        m_StatusText.setText(result);
      }
    });
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The preferences are opened first because the permission helpers read them.
    m_SharedPreferences = getSharedPreferences("Launcher", MODE_PRIVATE);

    // The window features are requested before initializeDownloadUI calls setContentView, as
    // Android requires.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setFormat(PixelFormat.RGBA_8888);

    initializeDownloadUI();
    onDownloadStateChanged(1);

    // Starting in CheckLicenseV2 runs the whole sequence: V2 license, V1 license, expansion files,
    // then launch or download.
    setLaunchState(LaunchState.CheckLicenseV2);
  }

  @Override
  protected void onDestroy()
  {
    // Stops the active download worker, if any, before the activity goes away.
    if (m_Downloader != null)
    {
      m_Downloader.interrupt();
    }

    IExpansionPolicy expansionPolicy = getLicensePolicy();
    if (expansionPolicy != null)
    {
      expansionPolicy.onDestroy();
    }

    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Only a return from the settings page is handled: the files are checked again, and that check
    // also re-tests read access.
    if (m_LaunchState == LaunchState.WaitForResume)
    {
      setLaunchState(LaunchState.CheckExpansionFiles);
    }
  }

  /**
   * Centralized point for requesting permissions.
   * 
   * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
   * @param permissions The requested permissions. Never null.
   * @param grantResults The grant results for the corresponding permissions which is either
   *          PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED. Never null.
   * @see {@link #verifyPermissions(int[])}
   */
  @SuppressLint("NewApi")
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Results are ignored unless a request is pending. If read access is denied, RequestRead shows
    // its dialog again, now with a rationale or the settings option. If write access is granted,
    // the download is retried.
    if (m_LaunchState == LaunchState.WaitForResponse)
    {
      if (requestCode == 100)
      {
        if (verifyPermissions(grantResults))
          setLaunchState(LaunchState.CheckExpansionFiles);
        else
          setLaunchState(LaunchState.RequestRead);
      }
      else if (requestCode == 101)
      {
        if (verifyPermissions(grantResults))
          setLaunchState(LaunchState.Download);
        else
          setLaunchState(LaunchState.RequestWrite);
      }
    }
  }

  /**
   * Check that all given permissions have been granted by verifying that each entry in the given array of grant results
   * is PackageManager.PERMISSION_GRANTED.
   * 
   * @param grantResults The grant results for the corresponding permissions which is either
   *          PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
   * @return true if all permissions are granted, false if at least one permission is denied
   */
  public static boolean verifyPermissions(int[] grantResults)
  {
    // At least one result must be checked.
    if(grantResults.length < 1)
      return false;

    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so {0} gives true and {0, -1} gives
    // false.
    for (int result : grantResults)
    {
      // Verify that each required permission has been granted, otherwise return false.
      if (result != PackageManager.PERMISSION_GRANTED)
        return false;
    }
    return true;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Download
  // ////////////////////////////////////////////////////////////////////////////

  void startDownload()
  {
    // Resets the status to IDLE, shows Retry and starts a new worker; the retry button works only
    // in the Download state.
    onDownloadStateChanged(1);

    m_RetryButton.setVisibility(View.VISIBLE);

    Log.i(TAG, "Starting download of expansion files.");
    m_Downloader = new ExpansionDownloader(this);
    m_Downloader.start();
  }

  /**
   * Maps download codes 1 to 19 to names for logging; any other value gives "UNKNOWN (n)", for
   * example "UNKNOWN (-1)" for the initial value of m_State.
   */
  String getDownloadStateName(int state)
  {
    String text;

    if(state == 1)
      text = "IDLE";
    else if(state == 2)
      text = "FETCHING_URL";
    else if(state == 3)
      text = "CONNECTING";
    else if(state == 4)
      text = "DOWNLOADING";
    else if(state == 5)
      text = "COMPLETED";
    else if(state == 6)
      text = "PAUSED_NETWORK_UNAVAILABLE";
    else if(state == 7)
      text = "PAUSED_BY_REQUEST";
    else if(state == 8)
      text = "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION";
    else if(state == 9)
      text = "PAUSED_NEED_CELLULAR_PERMISSION";
    else if(state == 10)
      text = "PAUSED_WIFI_DISABLED";
    else if(state == 11)
      text = "PAUSED_NEED_WIFI";
    else if(state == 12)
      text = "PAUSED_ROAMING";
    else if(state == 13)
      text = "PAUSED_NETWORK_SETUP_FAILURE";
    else if(state == 14)
      text = "PAUSED_SDCARD_UNAVAILABLE";
    else if(state == 15)
      text = "FAILED_UNLICENSED";
    else if(state == 16)
      text = "FAILED_FETCHING_URL";
    else if(state == 17)
      text = "FAILED_SDCARD_FULL";
    else if(state == 18)
      text = "FAILED_CANCELED";
    else if(state == 19)
      text = "FAILED";
    else
      text = "UNKNOWN (" + state + ")";

    return text;
  }

  @Override
  public void onDownloadStateChanged(final int newState)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Repeated reports of the same state are ignored. m_State starts at -1, so the first
        // report always applies.
        if(m_State != newState)
        {
          Log.v(TAG, "Download state \"" + getDownloadStateName(m_State) + "\" -> \""
            + getDownloadStateName(newState) + "\"");

          m_State = newState;
          // The status text changes before the switch, so even COMPLETED shows its text before the
          // game starts.
          m_StatusText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));

          boolean showDashboard = true;
          boolean showCellMessage = false;
          boolean indeterminate = true;
          boolean isWeb = false;

          switch(newState)
          {
            // IDLE
            case 1:
              indeterminate = true;
              break;

            // FETCHING_URL, CONNECTING
            case 2:
            case 3:
              showDashboard = false;
              indeterminate = true;
              break;

            // DOWNLOADING
            case 4:
              showDashboard = true;
              indeterminate = false;
              break;

            // COMPLETED
            case 5:
              // COMPLETED starts the game and returns before any visibility update; m_State is
              // already 5.
              launchGameActivity();
              return;

            // Paused by request or waiting for cellular permission
            case 7:
            case 8:
            case 9:
              indeterminate = false;
              break;

            // PAUSED_ROAMING, PAUSED_SDCARD_UNAVAILABLE
            case 12:
            case 14:
              indeterminate = false;
              break;

            // FAILED_UNLICENSED, FAILED_FETCHING_URL, FAILED
            case 15:
            case 16:
            case 19:
              showDashboard = false;
              showCellMessage = true;
              indeterminate = false;
              isWeb = true;
              break;

            // FAILED_CANCELED
            case 18:
              showDashboard = false;
              showCellMessage = true;
              indeterminate = false;
              isWeb = false;
              break;

            // States with no case of their own, such as 6, 10, 11, 13 and 17, show the dashboard
            // with an indeterminate bar.
            default:
              indeterminate = true;
              showDashboard = true;
              break;
          }

          // The retry area is visible only in the failure states 15, 16, 18 and 19, and the
          // pause/cancel area takes the opposite visibility.
          int newDashboardVisibility = showCellMessage ? View.VISIBLE : View.GONE;
          if(m_RetryDashboard.getVisibility() != newDashboardVisibility)
          {
            m_RetryDashboard.setVisibility(newDashboardVisibility);
          }

          int cellMessageVisibility = showCellMessage ? View.GONE : View.VISIBLE;
          if(m_Dashboard.getVisibility() != cellMessageVisibility)
          {
            m_Dashboard.setVisibility(cellMessageVisibility);
          }

          // Cancel is enabled only when the dashboard should show, so it is disabled during
          // FETCHING_URL, CONNECTING and the failure states.
          if(m_CancelButton.isEnabled() != showDashboard)
          {
            m_CancelButton.setEnabled(showDashboard);
          }

          // The failure states 15, 16 and 19 switch to the error bar; FAILED_CANCELED keeps the
          // normal bar.
          ProgressBar activeBar = m_ProgressBar;
          if(isWeb)
            activeBar = m_ErrorProgressBar;

          setProgressBarVisibility(m_ProgressBar, activeBar);
          setProgressBarVisibility(m_ErrorProgressBar, activeBar);
          m_ProgressBar.setIndeterminate(indeterminate);
          m_ErrorProgressBar.setIndeterminate(indeterminate);
        }
      }
    });
  }

  /**
   * Show active progress bar and hide other.
   */
  private void setProgressBarVisibility(ProgressBar bar, ProgressBar activeBar)
  {
    // The method is called once for each bar with the same active bar, so exactly one of the two
    // ends up visible.
    int newBarVisibility = bar == activeBar ? View.VISIBLE : View.GONE;
    if(bar.getVisibility() != newBarVisibility)
    {
      bar.setVisibility(newBarVisibility);
    }
  }

  @Override
  public void onDownloadProgress(long overallTotal, long overallProgress)
  {
    // Both values are shifted right by 8, which divides them by 256, before the int cast. For
    // example, a total of 1073741824 and progress of 536870912 become a max of 4194304 and a
    // progress of 2097152, so the bar shows half.
    m_ProgressBar.setMax((int)(overallTotal >> 8));
    m_ProgressBar.setProgress((int)(overallProgress >> 8));

    m_ErrorProgressBar.setMax((int)(overallTotal >> 8));
    m_ErrorProgressBar.setProgress((int)(overallProgress >> 8));
  }

  @Override
  public Context getContext()
  {
    return this;
  }

  /**
   * Expansion
   */
  @Override
  public IExpansionPolicy getExpansionPolicy()
  {
    // Returns a new policy object on each call, built with false; getLicensePolicy builds the same
    // class with true.
    return new GoogleExpansionPolicy(this, false);
  }

  /**
   * License
   */
  public IExpansionPolicy getLicensePolicy()
  {
    return new GoogleExpansionPolicy(this, true);
  }
}
