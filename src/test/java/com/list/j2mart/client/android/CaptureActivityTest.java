/*
 * Robolectric tests of the capture screen. They feed scans through RunApp.scan and compare the
 * screen, which RunApp.screen reads as title, contents and button labels, with an expected list.
 * They also check that a PDTEXT extra reaches the contents view. The last test follows the options
 * menu to the settings screen, then sets the custom search pattern and presses the button it adds.
 */
package com.list.j2mart.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

  private final CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();

  private String screen() {
    return RunApp.screen(activity).toString();
  }

  @Test
  public void scanShowsItsResultScreenAndTapsReachTheHandler() {
    RunApp.scan(activity, "https://shop.example/a");
    assertEquals("[Web address, https://shop.example/a, Open browser, Share by email, Share by SMS]", screen());
    RunApp.scan(activity, "WIFI:S:Shop;T:WPA;P:secret;;");
    // Only the network name and type are displayed; the password from the scan is not among the
    // contents.
    assertEquals("[Wi-Fi network, Network name\nShop\nType\nWPA, Connect to network]", screen());
    RunApp.scan(activity, "8801234567890");
    assertEquals("[Text, 8801234567890, Web search, Share by email, Share by SMS]", screen());
    // Button 0 of a text result is the web search, so the next started intent has
    // ACTION_WEB_SEARCH.
    RunApp.press(activity, 0);
    assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void showsPdText() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("PDTEXT", "\n1\n\nMilk\n");
    CaptureActivity reopened = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    // The extra's leading and trailing newlines are shown as they are, with no trimming.
    assertEquals("\n1\n\nMilk\n", ((TextView) reopened.findViewById(R.id.result_contents)).getText().toString());
  }

  @Test
  public void customProductSearchIsSetInSettingsAndOffered() {
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Any menu item opens settings, so pressing item 0 is enough.
    activity.onOptionsItemSelected(menu.getItem(0));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
    assertNotNull(Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get()
        .findPreference("preferences_custom_product_search"));

    // commit() writes at once, so the handler built for the next scan reads the new pattern.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putString("preferences_custom_product_search", "https://search.example/?q=%s").commit();
    RunApp.scan(activity, "milk 1L");
    // A non-blank pattern adds a fourth button after the three text buttons, which is why the
    // press below uses index 3.
    assertEquals("[Text, milk 1L, Web search, Share by email, Share by SMS, Custom search]", screen());
    RunApp.press(activity, 3);
    Intent search = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, search.getAction());
    // The space in the scan is form-encoded as + before it replaces %s.
    assertEquals("https://search.example/?q=milk+1L", search.getDataString());
  }
}
