package jp.gartador.kurokawa;

import jp.gartador.kurokawa.fragment.HomeFragment;

/**
 * Runs on the main thread. It does nothing while allowRetry is set.
 */
class RootActivityImpl$ReloadClickListener$ReloadTask implements Runnable {
   final RootActivityImpl$ReloadClickListener listener;

   RootActivityImpl$ReloadClickListener$ReloadTask(RootActivityImpl$ReloadClickListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      if(!this.listener.activity.allowRetry) {
         // Flags are reset and both overlay views removed before the home fragment reloads.
         this.listener.activity.callPending = false;
         this.listener.activity.isStampAnimationDone = false;
         this.listener.layout.removeView(this.listener.firstView);
         this.listener.layout.removeView(this.listener.secondView);
         this.listener.activity.backDisabled = false;
         HomeFragment fragment;
         String userId;
         // Both branches prepare and load homeFragment3. They differ only in whether the given id
         // or the stored user's id is loaded.
         if(this.listener.useGivenId) {
            this.listener.activity.homeFragment3.prepare();
            fragment = this.listener.activity.homeFragment3;
            userId = this.listener.givenId;
         } else {
            this.listener.activity.homeFragment3.prepare();
            fragment = this.listener.activity.homeFragment3;
            userId = RootActivityImpl.userInfo.getUserId();
         }

         fragment.load(true, userId);
      }

   }
}
