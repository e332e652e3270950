package jp.gartador.kurokawa;

import static org.junit.Assert.fail;

import androidx.fragment.app.Fragment;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

/** Starts the stub backend in-process and the app as its launcher does, and waits for its screens. */
public final class AppHarness {
    public static final int PORT = 8765;

    private AppHarness() {
    }

    /** The backend on the bundled data, optionally as another user of the data file. */
    public static BackendServer startServer() throws Exception {
        BackendServer server = new BackendServer(Paths.get("stubs/server/home.json"), PORT);
        server.start();
        return server;
    }

    public static RootActivityImpl launch() {
        return Robolectric.buildActivity(RootActivityImpl.class).setup().get();
    }

    /** Runs the main looper until the condition holds (background HTTP and threads included). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the main looper's clock on, so that delayed work and animations run. */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The simple class names of the activity's fragments, in the order they were added. */
    public static String fragments(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().getFragments().stream().map(f -> f.getClass().getSimpleName()).toList().toString();
    }

    public static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
