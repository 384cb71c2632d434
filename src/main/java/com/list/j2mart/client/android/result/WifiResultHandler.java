/*
 * Presents a scanned WiFi configuration with a single button that passes the WifiParsedResult to
 * wifiConnect. The display text is built from labeled SSID and encryption-type lines.
 */
package com.list.j2mart.client.android.result;

import android.app.Activity;

import com.list.j2mart.client.android.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

/**
 * Handles WiFi network parsed results.
 */
public final class WifiResultHandler extends ResultHandler {

  /**
   * Kept so getDisplayContents can resolve the label strings.
   */
  private final Activity parent;

  public WifiResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
    parent = activity;
  }

  @Override
  public int getButtonCount() {
    return 1;
  }

  @Override
  public int getButtonText(int index) {
    if (index == 0) {
      return R.string.button_wifi;
    }
    // Any index other than 0 throws, which matches the count of one returned by getButtonCount.
    throw new ArrayIndexOutOfBoundsException();
  }

  @Override
  public void handleButtonPress(int index) {
    WifiParsedResult wifiResult = (WifiParsedResult) getResult();
    if (index == 0) {
      wifiConnect(wifiResult);
    }
  }

  @Override
  public CharSequence getDisplayContents() {
    WifiParsedResult result = (WifiParsedResult) getResult();
    StringBuilder contents = new StringBuilder(50);
    // Each entry is label, newline, value, so it is never empty and maybeAppend always adds it,
    // separating the second with a newline. A null SSID shows as "null".
    ParsedResult.maybeAppend(parent.getString(R.string.wifi_ssid_label) + "\n" + result.getSsid(), contents);
    ParsedResult.maybeAppend(parent.getString(R.string.wifi_type_label) + "\n" + result.getNetworkEncryption(), contents);
    return contents.toString();
  }

  @Override
  public int getDisplayTitle() {
    return R.string.result_wifi;
  }

}
