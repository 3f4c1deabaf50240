package com.dravaren.launcher;

import android.content.Context;

/**
 * Receives what an ExpansionDownloader reports, and gives it the context and the policy it works with.
 */
public interface IDownloaderClient
{
  void onDownloadStateChanged(int newState);

  void onDownloadProgress(long overallTotal, long overallProgress);

  Context getContext();

  IExpansionPolicy getExpansionPolicy();
}
