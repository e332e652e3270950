package jp.gartador.kurokawa;

import android.widget.RelativeLayout;

import jp.gartador.kurokawa.fragment.NavigationBar;

/**
 * Runs on the main thread. It moves the drawer below the header when the header is shown, and
 * clears that rule when it is hidden.
 */
class RootActivityImpl$HeaderVisibilityTask$UiUpdate implements Runnable {
   final RootActivityImpl$HeaderVisibilityTask task;

   RootActivityImpl$HeaderVisibilityTask$UiUpdate(RootActivityImpl$HeaderVisibilityTask task) {
      this.task = task;
   }

   @Override
   public void run() {
      // Skipped once the activity is finishing or destroyed, or before the navigation bar exists.
      if(!this.task.activity.isFinishing() && !this.task.activity.isDestroyed()) {
         NavigationBar navigationBar = this.task.activity.favoriteFragment2;
         if(navigationBar != null) {
            navigationBar.setHeaderVisible(this.task.visible);
            boolean visible = this.task.visible;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.task.activity.drawerLayout.getLayoutParams();
            int anchorId = 0;
            if(visible) {
               anchorId = R.id.header;
            }

            // Rule 3 is RelativeLayout.BELOW; an anchor of 0 removes the rule, so the drawer fills
            // from the top.
            layoutParams.addRule(3, anchorId);
            // Set again so the changed rule triggers a new layout pass.
            this.task.activity.drawerLayout.setLayoutParams(layoutParams);
         }
      }

   }
}
