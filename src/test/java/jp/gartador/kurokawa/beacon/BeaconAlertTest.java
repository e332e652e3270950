/*
 * Starts the beacon alert activity with intents that carry a message and a UUID extra. It checks
 * the dialog the activity raises, its window flags and keyguard state, and the intent each dialog
 * button starts. The helpers build that intent, verify the latest dialog's message and
 * notification title, and click a button. After a click they idle the main looper, then read the
 * next started activity. The second test reuses one activity through newIntent: each notification
 * gets its own dialog, the negative button finishes the activity, and only destroy brings the
 * keyguard back.
 */
package jp.gartador.kurokawa.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import jp.gartador.kurokawa.beacon.service.iBeaconAlertDialogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BeaconAlertTest {

  /**
   * The two UUIDs differ, so a test can tell which notification's UUID reached the opened app.
   */
  private static final String U1 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0", U2 = "11111111-2222-3333-4444-555555555555";

  /**
   * Both tests pass "uuid" as the extra name, and the assertions read the value back from the
   * started intent under "UUID".
   */
  private static Intent alert(String message, String uuidKey, String uuid) {
    return new Intent(RuntimeEnvironment.getApplication(), iBeaconAlertDialogActivity.class)
        .setType("notification").putExtra("message", message).putExtra(uuidKey, uuid);
  }

  /**
   * Fails unless the latest dialog is showing with the given message and the
   * dialog_notification_title string as its title; returns that dialog so a test can click it.
   */
  private static AlertDialog shown(String message) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(d.isShowing());
    assertEquals(message, shadowOf(d).getMessage().toString());
    assertEquals(d.getContext().getString(R.string.dialog_notification_title), shadowOf(d).getTitle().toString());
    return d;
  }

  private static Intent click(iBeaconAlertDialogActivity a, AlertDialog d, int button) {
    d.getButton(button).performClick();
    // Idles the main looper, so work queued by the click runs before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a).getNextStartedActivity();
  }

  @Test
  public void showsOverLockScreenAndOpensTheApp() {
    iBeaconAlertDialogActivity a = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, alert("Welcome", "uuid", U1)).setup().get();
    int flags = a.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
    KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
    // A fresh lock from the shadow reads as disabled while this activity is alive; the second test
    // checks that it reads enabled again after destroy.
    assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled());
    AlertDialog d = shown("Welcome");

    // Back must neither close the dialog nor finish the activity, so the alert closes only through
    // its buttons.
    d.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(d.isShowing());
    assertFalse(a.isFinishing());

    Intent open = click(a, d, DialogInterface.BUTTON_POSITIVE);
    assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
    assertEquals(U1, open.getStringExtra("UUID"));
    // Opening the app leaves the alert activity running.
    assertFalse(a.isFinishing());
  }

  @Test
  public void newNotificationShowsAnotherDialogAndCloseFinishes() {
    ActivityController<iBeaconAlertDialogActivity> ac = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, alert("first", "uuid", U1)).setup();
    AlertDialog first = shown("first");
    // A second notification to the same activity adds a new dialog while the first one stays open.
    ac.newIntent(alert("second", "uuid", U2));
    AlertDialog second = shown("second");
    assertNotSame(first, second);
    assertTrue(first.isShowing());

    // The newer dialog's positive button opens the app with that dialog's UUID, U2, and closes
    // only that dialog.
    assertEquals(U2, click(ac.get(), second, DialogInterface.BUTTON_POSITIVE).getStringExtra("UUID"));
    assertFalse(second.isShowing());
    assertFalse(ac.get().isFinishing());
    // The negative button on the last open dialog finishes the activity.
    click(ac.get(), first, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(ac.get().isFinishing());
    KeyguardManager km = (KeyguardManager) ac.get().getSystemService(Context.KEYGUARD_SERVICE);
    assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled());
    // Only destroy re-enables the keyguard; finishing alone leaves it disabled.
    ac.destroy();
    assertTrue(shadowOf(km.newKeyguardLock("test")).isEnabled());
  }
}
