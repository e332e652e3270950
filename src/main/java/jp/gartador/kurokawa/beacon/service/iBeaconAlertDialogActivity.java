/*
 * Shows a beacon notification as a dialog that can appear over the lock screen. onCreate turns off
 * the keyguard, reads the "message" and "uuid" extras, and shows a dialog that cannot be
 * cancelled, so only its buttons close it. Open starts RootActivityImpl in a new task with the
 * uuid, and Close finishes this activity. When the running activity receives a new intent of type
 * "notification", onNewIntent shows another such dialog from that intent's extras. onDestroy turns
 * the keyguard back on, pairing with the disableKeyguard call in onCreate.
 */
package jp.gartador.kurokawa.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {

  String tag        = "iBeaconAlertDialogActivity";
  boolean isFinish  = false;
  KeyguardManager.KeyguardLock keyguardLock;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // These flags let the dialog appear without unlocking first; the keyguard lock then turns off
    // the keyguard until onDestroy turns it on again.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    KeyguardManager keyguardManager = (KeyguardManager) this.getApplicationContext().getSystemService(
        Context.KEYGUARD_SERVICE);
    // The lock is kept in a field so onDestroy can re-enable the keyguard through the same object.
    keyguardLock = keyguardManager.newKeyguardLock("PalletBiz");
    keyguardLock.disableKeyguard();

    Intent intent = this.getIntent();
    String message = intent.getStringExtra("message");
    // onCreate and onNewIntent read the "uuid" extra; both pass it on as "UUID".
    final String uuid = intent.getStringExtra("uuid");

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.dialog_notification_title))
        .setMessage(message)
        .setIcon(R.drawable.info_icon)
        .setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            // The Open handler starts the root activity but does not call finish. This activity,
            // and the keyguard lock it holds, stay in place.
            isFinish = true;

            Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
            intent.putExtra("UUID", uuid);
            // FLAG_ACTIVITY_NEW_TASK lets the root activity start in a task of its own rather than
            // inside this dialog activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            iBeaconAlertDialogActivity.this.startActivity(intent);
          }
        })
        .setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            isFinish = true;
            finish();
          }
        })
        .show();

    // Set after show, this stops the back key and outside taps from dismissing the dialog.
    dialog.setCancelable(false);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    String type = intent.getType();

    // The mask limits the change to the show-when-locked bit. The keyguard lock taken in onCreate
    // is still held, so it is not touched here.
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    // Intents with no type, or any other type, are ignored. The null check comes first because
    // getType() returns null when no type was set.
    if (type != null && type.equals("notification")) {

      String message = intent.getStringExtra("message");
      final String uuid = intent.getStringExtra("uuid");

      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(getString(R.string.dialog_notification_title))
          .setMessage(message)
          .setIcon(R.drawable.info_icon)
          .setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
              intent.putExtra("UUID", uuid);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              iBeaconAlertDialogActivity.this.startActivity(intent);
              return;
            }
          })
          .setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
              return;
            }
          })
          .show();

      dialog.setCancelable(false);
    }
  }

  @Override
  protected void onDestroy() {
    keyguardLock.reenableKeyguard();
    super.onDestroy();
  }

}
