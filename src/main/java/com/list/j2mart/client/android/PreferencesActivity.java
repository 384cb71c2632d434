package com.list.j2mart.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the custom product search URL.
 */
public final class PreferencesActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    addPreferencesFromResource(R.xml.preferences);
  }
}
