package com.list.j2mart.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.list.j2mart.stubs.ShopServer;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app under Robolectric, its host here, and plays the camera's part: hands it the scan
 * given as -Dscan. -Dkey answers the password dialog, -Dpress=N presses button N. It prints each
 * screen and each intent the app starts. Not run by a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  @Test
  public void run() throws Exception {
    startShopServer();
    addSounds();
    String scan = System.getProperty("scan", "http://video-portal.example/t/event1");
    String key = System.getProperty("key");
    String press = System.getProperty("press");
    CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
    scan(activity, scan);
    show(activity);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing() && key != null) {
      ((EditText) shadowOf(dialog).getView()).setText(key);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      scan(activity, scan);
      show(activity);
    }
    if (press != null) {
      press(activity, Integer.parseInt(press));
      WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
        System.out.println("wifi: " + network.SSID + (shadowOf(wifi).isNetworkEnabled(network.networkId) ? " enabled" : ""));
      }
    }
    waitForPosts();
    for (Intent intent : startedActivities()) {
      Bundle extras = intent.getExtras();
      System.out.println("started: " + intent.getAction() + " " + intent.getData() + " " + intent.getComponent()
          + (extras == null ? "" : " " + extras.keySet().stream().map(name -> name + "=" + extras.get(name)).toList()));
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
        show(Robolectric.buildActivity(CaptureActivity.class, intent).setup().get());
      }
    }
  }

  /** Starts the shop server stand-in in this process, unless one is running already. */
  public static void startShopServer() throws Exception {
    try {
      ShopServer.start();
    } catch (BindException e) {
      System.out.println("shop server: already running");
    }
  }

  /** Gives the placeholder sounds their media info, without which MediaPlayer.create returns null. */
  public static void addSounds() {
    for (int sound : new int[] {R.raw.box_mp, R.raw.xx_mp}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
          + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo());
    }
  }

  /** Hands a scan to the activity as the camera's decoder does. */
  public static void scan(CaptureActivity activity, String contents) {
    activity.handleDecode(new Result(contents, null, null, BarcodeFormat.QR_CODE));
  }

  /** Taps the result screen's button at index. */
  public static void press(CaptureActivity activity, int index) {
    ((ViewGroup) activity.findViewById(R.id.result_buttons)).getChildAt(index).performClick();
  }

  /** Waits until the app's background posts have ended and their results have reached the screen. */
  public static void waitForPosts() throws InterruptedException {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
    }
  }

  /** The intents that the app has started since the last call, oldest first. */
  public static List<Intent> startedActivities() {
    List<Intent> started = new ArrayList<>();
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      started.add(0, next);
    }
    return started;
  }

  /** What the screen shows: the title, the contents, then each button's label. */
  public static List<CharSequence> screen(CaptureActivity activity) {
    List<CharSequence> shown = new ArrayList<>();
    shown.add(((TextView) activity.findViewById(R.id.result_title)).getText());
    shown.add(((TextView) activity.findViewById(R.id.result_contents)).getText());
    ViewGroup buttons = activity.findViewById(R.id.result_buttons);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      shown.add(((Button) buttons.getChildAt(i)).getText());
    }
    return shown;
  }

  private static void show(CaptureActivity activity) {
    List<CharSequence> shown = screen(activity);
    System.out.println("== " + activity.getClass().getSimpleName());
    System.out.println("title: " + shown.get(0));
    System.out.println("contents: " + shown.get(1));
    for (int i = 2; i < shown.size(); i++) {
      System.out.println("button " + (i - 2) + ": " + shown.get(i));
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog: " + shadowOf(dialog).getTitle());
    }
  }
}
