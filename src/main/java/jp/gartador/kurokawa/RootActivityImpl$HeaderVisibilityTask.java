package jp.gartador.kurokawa;

import android.os.Handler;
import android.os.Looper;

/**
 * May run on any thread; the UI work is always posted to the main looper.
 */
class RootActivityImpl$HeaderVisibilityTask implements Runnable {
   final RootActivityImpl activity;
   final boolean visible;

   RootActivityImpl$HeaderVisibilityTask(RootActivityImpl activity, boolean visible) {
      this.activity = activity;
      this.visible = visible;
   }

   @Override
   public void run() {
      (new Handler(Looper.getMainLooper())).post(new RootActivityImpl$HeaderVisibilityTask$UiUpdate(this));
   }
}
