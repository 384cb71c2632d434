/*
 * Offers actions for a scanned URI: open, share by email or SMS, and a video-portal search that
 * only appears when the URI begins with a fixed event-page prefix. handleButtonPress reads the URI
 * from the URIParsedResult and dispatches on the button index.
 */
package com.list.j2mart.client.android.result;

import android.app.Activity;

import com.list.j2mart.client.android.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

public final class URIResultHandler extends ResultHandler {

  /**
   * Order matches the handleButtonPress cases; getButtonCount drops the fourth entry when the
   * prefix does not match.
   */
  private static final int[] buttons = {
      R.string.button_open_browser,
      R.string.button_share_by_email,
      R.string.button_share_by_sms,
      R.string.button_search_ohvideo_contents,
  };

  public URIResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return isohvideoURI() ? buttons.length : buttons.length - 1;
  }

  @Override
  public int getButtonText(int index) {
    return buttons[index];
  }

  @Override
  public void handleButtonPress(int index) {
    String result = ((URIParsedResult) getResult()).getURI();
    switch (index) {
      case 0:
        openURL(result);
        break;
      case 1:
        shareByEmail(result);
        break;
      case 2:
        shareBySMS(result);
        break;
      case 3:
        searchohvideo(result);
        break;
    }
  }

  private boolean isohvideoURI() {
    // startsWith is case-sensitive, so an upper-case scheme or host does not match. The cast
    // requires getResult to be a URIParsedResult.
    return ((URIParsedResult) getResult()).getURI().startsWith("http://video-portal.example/t/event");
  }

  @Override
  public int getDisplayTitle() {
    return R.string.result_uri;
  }
}
