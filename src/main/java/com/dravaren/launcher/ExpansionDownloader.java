package com.dravaren.launcher;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;

/**
 * Checks the licence through the client's expansion policy, then fetches each expansion file that the policy names
 * into the save path. Every step is reported to the client as one of the download state codes that
 * LauncherActivity.getDownloadStateName names.
 */
public class ExpansionDownloader extends Thread
{
  private static final int STATE_FETCHING_URL = 2;
  private static final int STATE_CONNECTING = 3;
  private static final int STATE_DOWNLOADING = 4;
  private static final int STATE_COMPLETED = 5;
  private static final int STATE_FAILED_UNLICENSED = 15;
  private static final int STATE_FAILED_FETCHING_URL = 16;
  private static final int STATE_FAILED_SDCARD_FULL = 17;
  private static final int STATE_FAILED_CANCELED = 18;
  private static final int STATE_FAILED = 19;

  private final IDownloaderClient m_Client;
  // The client hears every report on the main thread, in the order they were made.
  private final Handler m_Handler = new Handler(Looper.getMainLooper());
  private volatile boolean m_Abort = false;

  public ExpansionDownloader(IDownloaderClient client)
  {
    m_Client = client;
  }

  /**
   * The app's OBB folder. Where the system gives none (no shared storage mounted), its usual place on shared storage.
   */
  public static String getSaveFilePath(Context context)
  {
    final File obbDir = context.getObbDir();

    if (obbDir != null)
      return obbDir.getPath();

    return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
  }

  /**
   * True when the file is in the save path with exactly fileSize bytes. A file of another size is deleted when asked.
   */
  public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch)
  {
    final File file = new File(getSaveFilePath(context), fileName);

    if (file.exists())
    {
      if (file.length() == fileSize)
        return true;

      if (deleteFileOnMismatch)
        file.delete();
    }

    return false;
  }

  public static int getDownloaderStringResourceIDFromState(int state)
  {
    switch(state)
    {
      case 1:
        return R.string.state_idle;
      case 2:
        return R.string.state_fetching_url;
      case 3:
        return R.string.state_connecting;
      case 4:
        return R.string.state_downloading;
      case 5:
        return R.string.state_completed;
      case 6:
        return R.string.state_paused_network_unavailable;
      case 7:
        return R.string.state_paused_by_request;
      // Wifi disabled, with or without the need for cellular permission
      case 8:
      case 10:
        return R.string.state_paused_wifi_disabled;
      // Cellular permission or wifi needed
      case 9:
      case 11:
        return R.string.state_paused_wifi_unavailable;
      case 12:
        return R.string.state_paused_roaming;
      case 13:
        return R.string.state_paused_network_setup_failure;
      case 14:
        return R.string.state_paused_sdcard_unavailable;
      case 15:
        return R.string.state_failed_unlicensed;
      case 16:
        return R.string.state_failed_fetching_url;
      case 17:
        return R.string.state_failed_sdcard_full;
      case 18:
        return R.string.state_failed_cancelled;
      case 19:
        return R.string.state_failed;
      default:
        return R.string.state_unknown;
    }
  }

  /**
   * Stops the transfer; the partial file is removed and FAILED_CANCELED reported.
   */
  public void requestAbortDownload()
  {
    m_Abort = true;
    interrupt();
  }

  @Override
  public void run()
  {
    final IExpansionPolicy policy = m_Client.getExpansionPolicy();
    File file = null;

    try
    {
      report(STATE_FETCHING_URL);

      final int licenseState = checkLicense(policy);
      if (licenseState != 0)
      {
        report(licenseState);
        return;
      }

      final int count = policy.getExpansionURLCount();
      long total = 0;
      boolean haveURLs = count > 0;

      for(int i = 0; i < count; i++)
      {
        haveURLs &= policy.getExpansionURL(i) != null;
        total += policy.getExpansionFileSize(i);
      }

      if (!haveURLs)
      {
        report(STATE_FAILED_FETCHING_URL);
        return;
      }

      report(STATE_CONNECTING);

      final Context context = m_Client.getContext();
      final File saveDir = new File(getSaveFilePath(context));
      saveDir.mkdirs();

      // Files already there at full size are kept; the others are fetched whole.
      final boolean[] missing = new boolean[count];
      long needed = 0;
      for(int i = 0; i < count; i++)
      {
        missing[i] = !doesFileExist(context, policy.getExpansionFileName(i), policy.getExpansionFileSize(i), true);
        if (missing[i])
          needed += policy.getExpansionFileSize(i);
      }

      if (saveDir.getUsableSpace() < needed)
      {
        report(STATE_FAILED_SDCARD_FULL);
        return;
      }

      report(STATE_DOWNLOADING);

      long progress = 0;
      for(int i = 0; i < count; i++)
      {
        final long size = policy.getExpansionFileSize(i);

        if (missing[i])
        {
          file = new File(saveDir, policy.getExpansionFileName(i));
          fetch(policy.getExpansionURL(i), file, total, progress);

          if (file.length() != size)
            throw new IOException("\"" + file.getName() + "\" has " + file.length() + " bytes, not " + size);

          file = null;
        }

        progress += size;
        reportProgress(total, progress);
      }

      report(STATE_COMPLETED);
    }
    catch(InterruptedException e)
    {
      // An interrupt without an abort request is a retry: a new downloader takes over.
      if (m_Abort)
        cancel(file);
    }
    catch(IOException e)
    {
      if (m_Abort)
      {
        cancel(file);
      }
      else
      {
        e.printStackTrace();
        report(STATE_FAILED);
      }
    }
    finally
    {
      policy.onDestroy();
    }
  }

  private void report(final int state)
  {
    m_Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        m_Client.onDownloadStateChanged(state);
      }
    });
  }

  private void reportProgress(final long total, final long progress)
  {
    m_Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        m_Client.onDownloadProgress(total, progress);
      }
    });
  }

  private void cancel(File partialFile)
  {
    if (partialFile != null)
      partialFile.delete();

    report(STATE_FAILED_CANCELED);
  }

  /**
   * Waits for the policy's answer, which may come on another thread. Returns 0 when allowed, else the failure state.
   */
  private int checkLicense(IExpansionPolicy policy) throws InterruptedException
  {
    final CountDownLatch answered = new CountDownLatch(1);
    final int[] state = { STATE_FAILED };

    policy.checkAccess(new LicenseCheckerCallback()
    {
      @Override
      public void allow(int reason)
      {
        state[0] = 0;
        answered.countDown();
      }

      @Override
      public void dontAllow(int reason)
      {
        state[0] = STATE_FAILED_UNLICENSED;
        answered.countDown();
      }

      @Override
      public void applicationError(int errorCode)
      {
        state[0] = STATE_FAILED;
        answered.countDown();
      }
    });

    answered.await();
    return state[0];
  }

  private void fetch(String url, File file, long total, long progress) throws IOException, InterruptedException
  {
    final URLConnection connection = new URL(url).openConnection();

    if (connection instanceof HttpURLConnection)
    {
      final int code = ((HttpURLConnection)connection).getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + code + " for \"" + file.getName() + "\"");
    }

    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
    {
      final byte[] buffer = new byte[8192];

      for(int bytesRead; (bytesRead = in.read(buffer)) != -1;)
      {
        if (isInterrupted())
          throw new InterruptedException();

        out.write(buffer, 0, bytesRead);
        progress += bytesRead;
        reportProgress(total, progress);
      }
    }
  }
}
