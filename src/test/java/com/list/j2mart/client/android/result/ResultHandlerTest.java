/*
 * Robolectric tests of each handler's buttons. Each test scans through RunApp.scan, presses
 * buttons by index, and reads either the intent the press started or, for Wi-Fi, the networks held
 * by the WifiManager shadow. assertShares relies on buttons 1 and 2 being the email and SMS shares
 * for both text and URI results. It checks that each share carries the scanned text unchanged.
 */
package com.list.j2mart.client.android.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;

import com.list.j2mart.client.android.CaptureActivity;
import com.list.j2mart.client.android.R;
import com.list.j2mart.client.android.RunApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultHandlerTest {

  private final CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();

  private Intent press(int index) {
    RunApp.press(activity, index);
    // The intent is read right after the press, so each result belongs to the button just pressed.
    return shadowOf(activity).getNextStartedActivity();
  }

  private void assertShares(String text) {
    Intent email = press(1);
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertEquals("mailto:", email.getDataString());
    assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));
    // The SMS share puts the text in the sms_body extra rather than EXTRA_TEXT.
    Intent sms = press(2);
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:", sms.getDataString());
    assertEquals(text, sms.getStringExtra("sms_body"));
  }

  @Test
  public void textButtonsSearchAndShare() {
    RunApp.scan(activity, "milk 1L");
    Intent search = press(0);
    assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
    // The query is the scanned text as it is, not encoded, unlike the custom search URL.
    assertEquals("milk 1L", search.getStringExtra(SearchManager.QUERY));
    assertShares("milk 1L");
  }

  @Test
  public void uriButtonsOpenShareAndOfferPortalContentsForThePortalOnly() {
    String portal = "http://video-portal.example/t/event?id=7";
    RunApp.scan(activity, portal);
    // Button 0 opens the scanned URI itself.
    assertEquals(portal, press(0).getDataString());
    assertShares(portal);
    // For this http portal address a fourth button appears, and it opens the same URI with
    // ACTION_VIEW.
    Intent contents = press(3);
    assertEquals(Intent.ACTION_VIEW, contents.getAction());
    assertEquals(portal, contents.getDataString());

    RunApp.scan(activity, "https://video-portal.example/t/event?id=7");
    // The same address over https gets only the three common buttons, so the extra button is tied
    // to the http form.
    assertEquals(3, ((ViewGroup) activity.findViewById(R.id.result_buttons)).getChildCount());
  }

  @Test
  public void wifiButtonAddsAndEnablesTheNetworkAsItsTypeSays() {
    WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    RunApp.scan(activity, "WIFI:S:Shop;T:WPA;P:secret;;");
    RunApp.press(activity, 0);
    RunApp.scan(activity, "WIFI:S:Old;T:WEP;P:0123456789;;");
    RunApp.press(activity, 0);
    RunApp.scan(activity, "WIFI:S:Open;T:nopass;;");
    RunApp.press(activity, 0);
    List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
    // Networks come back in the order they were added: WPA, then WEP, then open.
    assertEquals("\"Shop\"", networks.get(0).SSID);
    assertEquals("\"secret\"", networks.get(0).preSharedKey);
    assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    assertEquals("\"0123456789\"", networks.get(1).wepKeys[0]);
    // WEP uses key slot 0 with KeyMgmt.NONE, just as the open network does, so only wepKeys tells
    // them apart.
    assertTrue(networks.get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    assertTrue(networks.get(2).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    for (WifiConfiguration network : networks) {
      // Every network is enabled, because wifiConnect enables the id that addNetwork returned for
      // it.
      assertTrue(shadowOf(wifi).isNetworkEnabled(network.networkId));
    }
  }
}
