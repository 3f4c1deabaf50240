/*
 * Runs the launcher's expansion-file flow under Robolectric against a temporary file URL or a
 * local HTTP server, with the test's own policy standing in for the licence check and the file
 * list. Each test starts a TestLauncher and pumps the main looper with waitUntil while
 * ExpansionDownloader works on its own thread. It then reads the status text, the progress bar,
 * the retry buttons, the logged download states and the OBB file. The local server sends one
 * eighth of the file, then blocks on m_Halfway until the test releases it, which lets a cancel
 * land mid-transfer.
 */
package com.dravaren.launcher;

import static com.dravaren.launcher.LauncherFixture.launcher;
import static com.dravaren.launcher.LauncherFixture.statusText;
import static com.dravaren.launcher.LauncherFixture.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.ProgressBar;

import com.dravaren.launcher.LauncherFixture.Policy;
import com.dravaren.launcher.LauncherFixture.TestLauncher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherExpansionTest
{
  // As game.json names it
  static final String MAIN_FILE = "main.1.com.dravaren.timemysteries2.gp.free.obb";
  /**
   * 65536 bytes, which the progress bar shows as 65536 >> 8 = 256 steps.
   */
  static final int MAIN_SIZE = 65536;
  private static final String GAME = "com.dravaren.timemysteries2.gp.free.TM2Activity";

  private HttpServer m_Server;
  private final CountDownLatch m_Halfway = new CountDownLatch(1);

  @After
  public void stopServer()
  {
    // Releases any server handler still blocked mid-body, so stopping the server does not leave
    // its thread waiting.
    m_Halfway.countDown();
    if (m_Server != null)
      m_Server.stop(0);
  }

  static File obbFile()
  {
    return new File(ExpansionDownloader.getSaveFilePath(RuntimeEnvironment.getApplication()), MAIN_FILE);
  }

  /** A policy that allows and names the main file at the given URL. */
  static Policy download(String url, long size)
  {
    Policy policy = new Policy();
    policy.urls = new String[] { url };
    policy.names = new String[] { MAIN_FILE };
    policy.sizes = new long[] { size };
    return policy;
  }

  static String sourceFile() throws Exception
  {
    File source = File.createTempFile("source", ".obb");
    Files.write(source.toPath(), bytes(MAIN_SIZE));
    source.deleteOnExit();
    // A file: URI opens a connection that is not an HttpURLConnection, so the downloader's fetch
    // skips the status check and just copies the bytes.
    return source.toURI().toString();
  }

  static byte[] bytes(int count)
  {
    byte[] bytes = new byte[count];
    // Each byte is its index wrapped to a byte (256 becomes 0), so a chunk written at the wrong
    // offset changes the content.
    for(int i = 0; i < count; i++)
      bytes[i] = (byte)i;
    return bytes;
  }

  /** Behind an allowed licence check: the download through the given policy. */
  static TestLauncher startDownload(Policy policy)
  {
    // The licence policy is a default Policy, which allows both checks; the policy under test only
    // feeds the downloader.
    ActivityController<TestLauncher> controller = launcher(new Policy());
    controller.get().expansionPolicy = policy;
    // setup runs the activity's create, start and resume, which is what begins the launcher flow.
    return controller.setup().get();
  }

  static void assertGameStarted(LauncherActivity activity)
  {
    Intent game = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(GAME, game.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  private static List<String> downloadStates()
  {
    List<String> states = new ArrayList<>();
    for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("SparkLauncher"))
      if (item.msg.startsWith("Download state"))
        states.add(item.msg.replaceAll(".*-> \"(.*)\"", "$1"));
    return states;
  }

  private int serve(int status) throws Exception
  {
    // Port 0 lets the system pick a free port, which serve returns for building the URL.
    m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    AtomicInteger requests = new AtomicInteger();
    m_Server.createContext("/", exchange -> {
      // Only the first request gets the failing status; later ones are served in full, so a retry
      // can succeed.
      if (requests.incrementAndGet() == 1 && status != 200)
      {
        // A length of -1 sends the status with no body.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
        return;
      }
      exchange.sendResponseHeaders(200, MAIN_SIZE);
      try (OutputStream out = exchange.getResponseBody())
      {
        // 65536 / 8 = 8192 bytes, which the bar shows as 8192 >> 8 = 32 steps, the value the
        // cancel test waits for.
        out.write(bytes(MAIN_SIZE), 0, MAIN_SIZE / 8);
        out.flush();
        // Holds the rest of the body until the test counts down, keeping the download
        // mid-transfer.
        m_Halfway.await();
        out.write(bytes(MAIN_SIZE), MAIN_SIZE / 8, MAIN_SIZE - MAIN_SIZE / 8);
      }
      catch(InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    });
    // A cached pool gives each exchange its own thread, so one handler blocked on the latch cannot
    // hold up another request.
    m_Server.setExecutor(Executors.newCachedThreadPool());
    m_Server.start();
    return m_Server.getAddress().getPort();
  }

  @Test
  public void filesPresentAtFullSizeStartGame() throws Exception
  {
    obbFile().getParentFile().mkdirs();
    // A file already present at its full size lets the launcher skip the download.
    Files.write(obbFile().toPath(), bytes(MAIN_SIZE));

    assertGameStarted(launcher(new Policy()).setup().get());
  }

  @Test
  public void missingGameJsonCountsAsFilesNotDelivered() throws Exception
  {
    ActivityController<TestLauncher> controller = launcher(new Policy());
    // Assets without game.json
    controller.get().assets = new AssetManager();
    controller.setup();

    // Not delivered: the download starts
    assertEquals("IDLE", downloadStates().get(0));
  }

  @Test
  public void missingFilesAreDownloadedWithProgressThenGameStarts() throws Exception
  {
    TestLauncher activity = startDownload(download(sourceFile(), MAIN_SIZE));

    waitUntil(activity::isFinishing);

    // IDLE comes first, then every step the downloader reports, ending in COMPLETED.
    assertEquals(List.of("IDLE", "FETCHING_URL", "CONNECTING", "DOWNLOADING", "COMPLETED"), downloadStates());
    assertEquals("Download finished", statusText(activity));
    ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
    assertEquals(MAIN_SIZE >> 8, progressBar.getMax());
    assertEquals(MAIN_SIZE >> 8, progressBar.getProgress());
    // Checks byte for byte that the copy is the source, not just that its size matches.
    assertArrayEquals(bytes(MAIN_SIZE), Files.readAllBytes(obbFile().toPath()));
    assertGameStarted(activity);
  }

  @Test
  public void cancelStopsTransferAndRemovesPartialFile() throws Exception
  {
    int port = serve(200);
    TestLauncher activity = startDownload(download("http://127.0.0.1:" + port + "/main.obb", MAIN_SIZE));
    ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
    waitUntil(() -> progressBar.getProgress() == (MAIN_SIZE / 8) >> 8);
    assertTrue(obbFile().exists());

    // Abort sets the downloader's flag and interrupts it. Once the server is released, a read
    // returns, the loop sees the interrupt and throws. The abort path then deletes the partial
    // file and reports FAILED_CANCELED.
    activity.findViewById(R.id.cancel_download_button).performClick();
    m_Halfway.countDown();
    waitUntil(() -> "Download cancelled".equals(statusText(activity)));

    // The partial file seen before the cancel is gone.
    assertFalse(obbFile().exists());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_buttons).getVisibility());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void retryAfterHttpFailureDownloadsAgain() throws Exception
  {
    // Released up front, so the retry's full response is never held back.
    m_Halfway.countDown();
    // The 404 makes fetch throw an IOException with no abort, so the downloader reports plain
    // FAILED.
    int port = serve(404);
    TestLauncher activity = startDownload(download("http://127.0.0.1:" + port + "/main.obb", MAIN_SIZE));
    waitUntil(() -> "Download failed".equals(statusText(activity)));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_buttons).getVisibility());

    // The retry starts a new download; its second request is served the whole file.
    activity.findViewById(R.id.retry_download_button).performClick();
    waitUntil(activity::isFinishing);

    assertEquals(MAIN_SIZE, obbFile().length());
    assertGameStarted(activity);
  }

  @Test
  public void downloadFailuresShowTheirStatus() throws Exception
  {
    // The real policy: the licence server refuses.
    ActivityController<TestLauncher> controller = launcher(new Policy());
    TestLauncher unlicensed = controller.setup().get();
    waitUntil(() -> "Download failed: this copy is not licensed".equals(statusText(unlicensed)));
    assertEquals(View.VISIBLE, unlicensed.findViewById(R.id.retry_buttons).getVisibility());
    // Failure states also show the error progress bar next to the retry buttons.
    assertEquals(View.VISIBLE, unlicensed.findViewById(R.id.error_progress_bar).getVisibility());

    // A null URL clears haveURLs in the downloader, so it reports FAILED_FETCHING_URL before
    // connecting.
    TestLauncher noUrl = startDownload(download(null, MAIN_SIZE));
    waitUntil(() -> "Download failed: the files could not be found".equals(statusText(noUrl)));

    // Long.MAX_VALUE / 2 bytes exceeds the usable space in the save folder, so the free-space
    // check fails before any file is opened.
    TestLauncher full = startDownload(download(sourceFile(), Long.MAX_VALUE / 2));
    waitUntil(() -> "Download failed: storage is full".equals(statusText(full)));

    Policy error = download(sourceFile(), MAIN_SIZE);
    // applicationError makes the licence check return FAILED before any file is touched, which is
    // why no OBB exists afterwards.
    error.v1 = callback -> callback.applicationError(3);
    TestLauncher failed = startDownload(error);
    waitUntil(() -> "Download failed".equals(statusText(failed)));
    assertFalse(obbFile().exists());
  }
}
