package jp.gartador.kurokawa;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Holds the two views to remove and the id choice. A new listener is needed for each overlay
 * because all of these are fixed.
 */
class RootActivityImpl$ReloadClickListener implements View.OnClickListener {
   final RootActivityImpl activity;
   final ImageView firstView;
   final String givenId;
   final RelativeLayout layout;
   final ImageView secondView;
   final boolean useGivenId;

   RootActivityImpl$ReloadClickListener(RootActivityImpl activity, RelativeLayout layout, ImageView firstView, ImageView secondView, boolean useGivenId, String givenId) {
      this.activity = activity;
      this.layout = layout;
      this.firstView = firstView;
      this.secondView = secondView;
      this.useGivenId = useGivenId;
      this.givenId = givenId;
   }

   /**
    * Posting defers the reload until after the current click dispatch finishes instead of running
    * it inline.
    */
   @Override
   public void onClick(View view) {
      (new Handler(Looper.getMainLooper())).post(new RootActivityImpl$ReloadClickListener$ReloadTask(this));
   }
}
