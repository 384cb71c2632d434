/*
 * Hosts the result screen: onCreate inflates the capture layout and puts any PDTEXT extra into the
 * contents view, and handleDecode, called for each scan, asks ResultHandlerFactory for a handler,
 * fills the title and contents from it and rebuilds the button row so that each button calls
 * handleButtonPress with its own index. handleDecode needs the views that onCreate set up, so it
 * can only run after onCreate. The options menu has one item, and selecting any item opens
 * PreferencesActivity.
 */
package com.list.j2mart.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.Result;
import com.list.j2mart.client.android.result.ResultHandler;
import com.list.j2mart.client.android.result.ResultHandlerFactory;

/**
 * The launcher screen. It shows a decoded barcode's result with its buttons, and the PDTEXT that
 * the lookup reopens it with.
 */
public final class CaptureActivity extends Activity {

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.capture);
    // Only a non-null extra replaces the layout's contents text, and the title and buttons stay as
    // the layout defines them.
    String pdText = getIntent().getStringExtra("PDTEXT");
    if (pdText != null) {
      ((TextView) findViewById(R.id.result_contents)).setText(pdText);
    }
  }

  /** Called with each barcode the camera's decoder reads. */
  public void handleDecode(Result rawResult) {
    final ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
    ((TextView) findViewById(R.id.result_title)).setText(resultHandler.getDisplayTitle());
    ((TextView) findViewById(R.id.result_contents)).setText(resultHandler.getDisplayContents());
    ViewGroup buttonView = findViewById(R.id.result_buttons);
    // Clearing first stops buttons from an earlier scan from piling up, so button i always maps to
    // index i of the current handler.
    buttonView.removeAllViews();
    for (int x = 0; x < resultHandler.getButtonCount(); x++) {
      // The anonymous listener can't capture the changing loop variable, so each button gets its
      // own final copy.
      final int index = x;
      Button button = new Button(this);
      button.setText(resultHandler.getButtonText(index));
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          resultHandler.handleButtonPress(index);
        }
      });
      buttonView.addView(button);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(R.string.menu_settings);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // No item id is checked, so any selected item opens the settings screen.
    startActivity(new Intent(this, PreferencesActivity.class));
    return true;
  }
}
