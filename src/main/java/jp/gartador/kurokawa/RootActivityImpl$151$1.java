package jp.gartador.kurokawa;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import dialogs.SimpleDialog;

import storage.AccountStore;

/**
 * Attached to the dialog's lifecycle so the items are reported each time the dialog resumes, not
 * only on first show.
 */
class RootActivityImpl$151$1 implements LifecycleObserver {
   final RootActivityImpl$151 task;
   final SimpleDialog dialog;

   RootActivityImpl$151$1(RootActivityImpl$151 task, SimpleDialog dialog) {
      this.task = task;
      this.dialog = dialog;
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
   void onResume(LifecycleOwner owner) {
      // The token is read again on every resume, so a token changed while paused is picked up.
      String token = AccountStore.getInstance(this.task.activity).getToken(this.task.activity.appId);
      this.dialog.reportItems(this.task.activity, this.task.activity.appId, token, this.task.items);
   }
}
