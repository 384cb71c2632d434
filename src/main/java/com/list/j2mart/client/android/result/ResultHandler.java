/*
 * Base for the result handlers: it holds the parsed result and the activity, and gives subclasses
 * shared actions that each build an intent and start it from that activity, plus Wi-Fi setup
 * through WifiManager. Subclasses supply the button count, labels, title and press handling that
 * CaptureActivity reads when it builds the screen, with button indexes from 0 to getButtonCount()
 * - 1. The custom product search pattern is read from the default shared preferences on every
 * call, so a change in settings shows on the next call.
 */
package com.list.j2mart.client.android.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The base of the result handlers: the buttons that a result screen offers and the actions behind
 * them.
 */
public abstract class ResultHandler {

  private final ParsedResult result;
  private final Activity activity;

  ResultHandler(Activity activity, ParsedResult result) {
    this.result = result;
    this.activity = activity;
  }

  public ParsedResult getResult() {
    return result;
  }

  public abstract int getButtonCount();

  public abstract int getButtonText(int index);

  public abstract void handleButtonPress(int index);

  public abstract int getDisplayTitle();

  public CharSequence getDisplayContents() {
    return result.getDisplayResult();
  }

  private String getCustomProductSearch() {
    return PreferenceManager.getDefaultSharedPreferences(activity)
        .getString("preferences_custom_product_search", "");
  }

  boolean hasCustomProductSearch() {
    // A blank or whitespace-only setting counts as unset, and so does a missing key, which reads
    // as the empty default.
    return getCustomProductSearch().trim().length() > 0;
  }

  String fillInCustomSearchURL(String text) {
    try {
      return getCustomProductSearch().replace("%s", URLEncoder.encode(text, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }

  final void webSearch(String query) {
    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
    intent.putExtra(SearchManager.QUERY, query);
    activity.startActivity(intent);
  }

  final void shareByEmail(String contents) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_TEXT, contents);
    activity.startActivity(intent);
  }

  final void shareBySMS(String contents) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    intent.putExtra("sms_body", contents);
    activity.startActivity(intent);
  }

  final void openURL(String url) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** The video portal is an outside site: its contents are the page the URI names. */
  final void searchohvideo(String uri) {
    // Delegates to openURL, so it starts the same ACTION_VIEW intent for the given URI.
    openURL(uri);
  }

  final void wifiConnect(WifiParsedResult wifiResult) {
    WifiConfiguration config = new WifiConfiguration();
    // WifiConfiguration takes the SSID and keys as quoted strings, so Shop is stored as "Shop".
    config.SSID = '"' + wifiResult.getSsid() + '"';
    String type = wifiResult.getNetworkEncryption();
    if ("WPA".equals(type)) {
      config.preSharedKey = '"' + wifiResult.getPassword() + '"';
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    } else if ("WEP".equals(type)) {
      config.wepKeys[0] = '"' + wifiResult.getPassword() + '"';
      config.wepTxKeyIndex = 0;
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    } else {
      // Any type other than WPA or WEP, such as nopass, is set up as an open network.
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }
    WifiManager wifiManager =
        (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The id that addNetwork returns is enabled at once, with true asking the system to connect to
    // it.
    wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
  }
}
