/*
 * Connects a WebView page to native actions. The page calls methods on a PageInterface object;
 * each one remembers the callback name it was given and posts the matching listener call to the
 * main thread. When native work is done, sendResult builds a JavaScript call from that remembered
 * name, a result code and quoted text, and stores it as pending script for the host to run.
 * createJavascriptInterface must run before getJavascriptInterface returns non-null, and
 * setListener must run before the page calls any method, since the posted calls use the listener
 * directly.
 */
package appcore;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class JsBridge {
    /**
     * Static, so shared by every bridge; each qrcode or barcode call overwrites the stored
     * message.
     */
    public static String qrcodeMessage;
    public static String barcodeMessage;
    /**
     * Bound to the main looper: WebView calls JavascriptInterface methods on a background thread,
     * so listener work is handed to the UI thread here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JsBridgeListener listener;
    private Object javascriptInterface;
    /**
     * Only the latest callback name is kept; a second page call before sendResult replaces it, so
     * the result goes to the later callback.
     */
    private String callbackName;
    /**
     * Starts empty, so getPendingScript returns "" rather than null until a script is set.
     */
    private String pendingScript = "";

    public interface JsBridgeListener {
        void onNavigationLeft();
        void onQrCode();
        void onBarcode();
        void onSendSms(String param);
        void onMoveMember();
        void onCheckStore();
        void onBiometricAuth();
    }

    /** Result codes handed to the page's callback as its first argument. */
    public static class AuthResults {
        /**
         * Codes are number literals because sendResult inserts them into the script unquoted.
         */
        public static String succeeded() { return "0"; }
        public static String failed() { return "1"; }
        public static String canceled() { return "2"; }
        public static String unavailable() { return "3"; }
    }

    /** The object the page calls as window.android. */
    public class PageInterface {
        @JavascriptInterface public void navigationLeft(String callback) { post(callback, () -> listener.onNavigationLeft()); }
        @JavascriptInterface public void qrcode(String callback, String message) {
            qrcodeMessage = message;
            post(callback, () -> listener.onQrCode());
        }
        @JavascriptInterface public void barcode(String callback, String message) {
            barcodeMessage = message;
            post(callback, () -> listener.onBarcode());
        }
        @JavascriptInterface public void sendSms(String callback, String param) { post(callback, () -> listener.onSendSms(param)); }
        @JavascriptInterface public void moveMember(String callback) { post(callback, () -> listener.onMoveMember()); }
        @JavascriptInterface public void checkStore(String callback) { post(callback, () -> listener.onCheckStore()); }
        @JavascriptInterface public void biometricAuth(String callback) { post(callback, () -> listener.onBiometricAuth()); }
    }

    /**
     * The name is stored on the calling thread before the listener runs on the main thread, so it
     * is already set when the listener calls sendResult.
     */
    private void post(String callback, Runnable call) {
        callbackName = callback;
        handler.post(call);
    }

    public void setListener(JsBridgeListener listener) { this.listener = listener; }
    public void createJavascriptInterface() { javascriptInterface = new PageInterface(); }
    public Object getJavascriptInterface() { return javascriptInterface; }
    public String getPendingScript() { return pendingScript; }
    public void setPendingScript(String script) { pendingScript = script; }

    public void sendResult(String code, Object result) {
        // For callback onScan, code "0" and result abc this gives onScan(0, "abc"); the result
        // becomes text through String.valueOf, so null is sent as "null", and quote escapes quotes
        // and backslashes.
        pendingScript = callbackName + "(" + code + ", " + JSONObject.quote(String.valueOf(result)) + ")";
    }
}
