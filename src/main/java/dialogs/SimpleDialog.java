/*
 * Shows the pending notification items stored for this app as a list dialog and reports their keys
 * to the backend. onCreateDialog reads the items each time the dialog is built, lists their
 * titles, and passes the tapped item's key and count to the listener. reportItems joins the keys
 * and posts them on a new thread, logging failures only.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.CountApi;
import jp.gartador.kurokawa.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import storage.AccountStore;

/** Lists the pending items by title; a tap hands the item's key and count to the listener, close only dismisses. */
public class SimpleDialog extends DialogFragment {
    /**
     * Must be set before any tap; it is a plain field, so a dialog rebuilt by the system after a
     * restore has none.
     */
    public Function2<String, Integer, Unit> listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<JSONObject> items = AccountStore.getInstance(requireContext()).getPendingNotification(getString(R.string.app_id));
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).optString("title");
        }
        // The close button has no handler; the dialog simply dismisses on that press.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_notification_title)
                .setItems(titles, (dialog, which) -> listener.invoke(items.get(which).optString("key"), items.get(which).optInt("count")))
                .setNegativeButton(R.string.dialog_button_close, null)
                .create();
    }

    /** Posts "report_items" with the items' keys (comma-separated) in the background. */
    public void reportItems(Context ctx, String appId, String token, List<JSONObject> items) {
        List<String> keys = new ArrayList<>();
        for (JSONObject item : items) {
            keys.add(item.optString("key"));
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("token", token);
        // Keys are joined by commas with no escaping, so keys a and b give "a,b", and an empty
        // list sends "".
        params.put("keys", String.join(",", keys));
        new Thread(() -> {
            try {
                CountApi.instance.post(ctx, "report_items", params);
            } catch (Exception e) {
                Log.w("SimpleDialog", "report_items failed", e);
            }
        }).start();
    }
}
