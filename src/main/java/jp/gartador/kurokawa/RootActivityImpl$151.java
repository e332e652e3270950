package jp.gartador.kurokawa;

import java.util.List;

import api.CountApi;

import dialogs.SimpleDialog;

import storage.AccountStore;

import navigation.NavigationItem;

import result.VoidResult;

/**
 * Shows the selection dialog for the given items; the dialog's listener turns the chosen key into
 * navigation.
 */
class RootActivityImpl$151 implements Runnable {
   final RootActivityImpl activity;
   final List items;

   RootActivityImpl$151(RootActivityImpl activity, List items) {
      this.activity = activity;
      this.items = items;
   }

   private void openNavigation(NavigationItem item) {
      this.activity.navigate("", item);
   }

   private void sendCount(Integer count) {
      String token = AccountStore.getInstance(this.activity).getToken(this.activity.appId);
      CountApi api = CountApi.instance;
      RootActivityImpl root = this.activity;
      api.sendRecordCount(root, root.appId, token, count.toString());
   }

   private VoidResult onItemSelected(SimpleDialog dialog, String key, Integer count) {
      NavigationItem item = new NavigationItem(this.activity);
      // Known keys map to fixed screens; any other key is taken as a URL for the web screen.
      // "close" leaves the item as constructed.
      switch(key) {
      case "coupon":
         item.configure("coupon", NavigationItem.NavigationType.NAVIGATION_NONE);
         break;
      case "news":
         item.configure("news", NavigationItem.NavigationType.NAVIGATION_NONE);
         break;
      case "close":
         break;
      case "stamp":
         item.configure("stamp", NavigationItem.NavigationType.NAVIGATION_NONE);
         break;
      case "setting":
         item.configure("setting", NavigationItem.NavigationType.NAVIGATION_NONE);
         break;
      default:
         item.configure("web", NavigationItem.NavigationType.NAVIGATION_NONE);
         item.url = key;
         break;
      }

      // Both posts go to the same UI queue, so navigation always runs before the count is sent.
      this.activity.runOnUiThread(() -> openNavigation(item));
      // The count is sent only when it is positive; zero or negative values send nothing.
      if(count.intValue() > 0) {
         this.activity.runOnUiThread(() -> sendCount(count));
      }

      // Dismissing here happens right after the posts are queued, before they run.
      dialog.dismiss();
      return VoidResult.INSTANCE;
   }

   @Override
   public void run() {
      SimpleDialog dialog = new SimpleDialog();
      dialog.getLifecycle().addObserver(new RootActivityImpl$151$1(this, dialog));
      // The listener captures this dialog so onItemSelected can dismiss the same instance.
      dialog.listener = (key, count) -> onItemSelected(dialog, key, count);
      dialog.show(this.activity.getSupportFragmentManager(), "simple");
   }
}
