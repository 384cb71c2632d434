/*
 * Robolectric tests of the text handler's lookup flow against a shop server started in this
 * process. A scan with no stored Reg_key shows a password dialog. A scan with a key posts the code
 * in the background, and the app then starts CaptureActivity with PDTEXT, first with the product's
 * name and then with the update reply. Before each test, setUp starts the server if needed,
 * registers the sounds, records each MediaPlayer created, and fixes ANDROID_ID so the device id
 * sent to the server is known.
 */
package com.list.j2mart.client.android.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.list.j2mart.client.android.CaptureActivity;
import com.list.j2mart.client.android.R;
import com.list.j2mart.client.android.RunApp;
import com.list.j2mart.stubs.ShopServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TextResultHandlerTest {

  private final CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
  /**
   * Copy-on-write, so players can be appended from another thread while the test polls the list.
   */
  private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    RunApp.startShopServer();
    RunApp.addSounds();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    // The tests later expect this ANDROID_ID value in myNum.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
  }

  /** Scans with the given key stored and returns the PDTEXT of each CaptureActivity started, oldest first. */
  private List<String> lookUp(String key, String code) throws Exception {
    // commit() rather than apply(), so the key is stored before the scan reads it.
    prefs.edit().putString("Reg_key", key).commit();
    RunApp.scan(activity, code);
    // The lookup runs off the main thread. waitForPosts lets both posts finish and their results
    // reach the main looper before the intents are collected.
    RunApp.waitForPosts();
    List<String> shown = new ArrayList<>();
    for (Intent started : RunApp.startedActivities()) {
      // Every activity the lookup starts must be CaptureActivity.
      assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
      shown.add(started.getStringExtra("PDTEXT"));
    }
    return shown;
  }

  private AlertDialog passwordDialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("접속 비밀번호를 입력하세요.", shadowOf(dialog).getTitle());
    return dialog;
  }

  @Test
  public void withoutKeyAsksForItAndStoresItOnOkOnly() {
    RunApp.scan(activity, "8801234567890");
    // Cancel leaves Reg_key unset, so the next scan asks again.
    passwordDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Idling the main looper runs any work the click posted before the preference is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(prefs.getString("Reg_key", null));

    RunApp.scan(activity, "8801234567890");
    AlertDialog dialog = passwordDialog();
    ((EditText) shadowOf(dialog).getView()).setText("mart-key-1");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("mart-key-1", prefs.getString("Reg_key", null));
  }

  @Test
  public void knownCodeShowsItsNameThenTheUpdateReply() throws Exception {
    // A known code yields two screens. The first is the lookup's name as PDTEXT: newline, code,
    // blank line, name, newline. The second is the server's update reply with its
    // ok##app_spda_update marker removed and a newline added.
    assertEquals(List.of("\n8809876543210\n\nBread\n", "Bread (8809876543210) saved\n"),
        lookUp("mart-key-1", "8809876543210"));
    // After a successful lookup the key is also stored as mart_id and the device id as myNum.
    assertEquals("mart-key-1", prefs.getString("mart_id", null));
    assertEquals("android-id-1", prefs.getString("myNum", null));
    // The server's recorded map holds the name it was sent, under that key and code.
    assertEquals("Bread", ShopServer.recorded.get("mart-key-1 8809876543210"));
  }

  @Test
  public void failedLookupPlaysTheErrorSoundAndShowsTheCode() throws Exception {
    String error = "에러코드\n\n99999\n\n에러코드";
    // 99999 is not a product, so the server answers "not found" and the app shows the code between
    // the two marker lines.
    assertEquals(List.of(error), lookUp("mart-key-1", "99999"));
    // The sound may start after the intents are collected, so the test polls up to 100 times at 20
    // ms, about two seconds, for a started player.
    for (int wait = 0; wait < 100 && players.stream().noneMatch(player -> player.getState() == STARTED); wait++) {
      Thread.sleep(20);
    }
    // The first player created plays R.raw.xx_mp.
    assertEquals(R.raw.xx_mp, players.get(0).getSourceResId());
    assertEquals(STARTED, players.get(0).getState());
    // An unknown key fails the same way, showing the scanned code in place of 99999.
    assertEquals(List.of(error.replace("99999", "8801234567890")), lookUp("wrong-key", "8801234567890"));
  }

  @Test
  public void pnIsALongLineNumberWhenAPhonePermissionIsGrantedElseAndroidId() {
    RunApp.scan(activity, "1");
    // Without READ_PHONE_STATE, myNum falls back to ANDROID_ID.
    assertEquals("android-id-1", TextResultHandler.myNum);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setLine1Number("01012345678");
    RunApp.scan(activity, "1");
    // With the permission granted and an 11-digit line number, that number is used.
    assertEquals("01012345678", TextResultHandler.myNum);
    shadowOf(telephony).setLine1Number("123456");
    RunApp.scan(activity, "1");
    // A 6-digit line number counts as too short, so ANDROID_ID is used again.
    assertEquals("android-id-1", TextResultHandler.myNum);
  }
}
