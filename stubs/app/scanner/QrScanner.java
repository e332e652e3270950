// Stand-in for the camera QR code reader: what the camera sees is the text of filesDir/camera/qr.txt.
package scanner;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class QrScanner {
    public interface QrScanListener {
        void onError(String message);
        void onUrlReceived(String url);
        void onFinish(String message);
        void onCancel(String message);
        void onTimeout(String message);
        void onStart(String message);
    }

    private final Context context;
    private final QrScanListener listener;

    public QrScanner(Context context, QrScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        listener.onStart("");
        String text = "";
        try {
            text = new String(Files.readAllBytes(new File(context.getFilesDir(), "camera/qr.txt").toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
        if (text.isEmpty()) {
            listener.onTimeout("");
            return;
        }
        listener.onUrlReceived(text);
        listener.onFinish(text);
    }
}
