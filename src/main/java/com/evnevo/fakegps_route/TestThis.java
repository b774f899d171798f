/*
 * Shows a dialog saying the app is an unauthorised copy, with a choice to open the store listing
 * or exit. The activity sets no layout of its own and only hosts that dialog.
 */
package com.evnevo.fakegps_route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.HM.fakegps.R;

public class TestThis extends Activity {

  Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // setup message body
    builder.setTitle(R.string.app_pirated).setCancelable(true)
        .setMessage(R.string.error_pirated_version)
        .setPositiveButton(R.string.buy_from_market, new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int which) {
            // The market URI opens the device's app store at this app's own listing, found by its
            // package name; finish then closes this activity.
            Intent anIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
            startActivity(anIntent);
            finish();
          }
        })
        .setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int which) {
            finish();
          }

        });
    // create and show the alert dialog
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

  }
}
