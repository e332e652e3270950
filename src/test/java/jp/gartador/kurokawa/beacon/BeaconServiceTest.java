/*
 * Exercises the beacon service through its binder. Binding works only for one action. A scanned
 * advertisement is passed to each registered callback, whether it was registered through the local
 * stub or through a proxy over a forwarding binder. A failed scan start is not retried at once.
 * Foreign makes asInterface treat a binder as out-of-process, so calls go through transact and
 * parcels. Recorder logs each call, then throws RemoteException. The tests wait in real time,
 * polling the shadow adapter, because the scan starts asynchronously.
 */
package jp.gartador.kurokawa.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import jp.gartador.kurokawa.beacon.service.IBeaconCallback;
import jp.gartador.kurokawa.beacon.service.IBeaconServiceInterface;
import jp.gartador.kurokawa.beacon.service.iBeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

  /**
   * The only action onBind accepts is the interface's class name.
   */
  private static final Intent BIND = new Intent(IBeaconServiceInterface.class.getName());

  /** Takes every call, then fails like a client that went away. */
  static class Recorder extends IBeaconCallback.CallbackStub {
    final List<String> got = new ArrayList<>();

    @Override
    public void onBeacon(String uuid, String major, String minor, int rssi, int power) throws RemoteException {
      // Records the call before throwing, so the test sees it even though the service gets a
      // failure back.
      got.add(uuid + "/" + major + "/" + minor + "/" + rssi + "/" + power);
      throw new RemoteException("client gone");
    }
  }

  /** A binder of "another process": it only passes the parcels on. */
  static class Foreign extends Binder {
    final IBinder to;

    Foreign(IBinder to) {
      this.to = to;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Forwarding to transact, rather than being the target binder itself, stops asInterface from
      // returning the local object, so every call is marshalled through parcels.
      return to.transact(code, data, reply, flags);
    }
  }

  @Test
  public void bindsOnlyForItsAction() {
    iBeaconService service = Robolectric.buildService(iBeaconService.class, BIND).get();
    // A different action and no action at all both bind to nothing.
    assertNull(service.onBind(new Intent("other")));
    assertNull(service.onBind(new Intent()));
    assertTrue(service.onBind(BIND) instanceof IBeaconServiceInterface.ServiceStub);
  }

  @Test
  public void scannedBeaconReachesEveryRegisteredCallback() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // Bluetooth is switched on in the shadow before the service is created, so the service finds
    // an enabled adapter.
    shadowOf(adapter).setEnabled(true);
    ServiceController<iBeaconService> service = Robolectric.buildService(iBeaconService.class, BIND).create().startCommand(0, 1);
    IBinder binder = service.get().onBind(BIND);
    IBeaconServiceInterface local = IBeaconServiceInterface.ServiceStub.asInterface(binder);
    IBeaconServiceInterface remote = IBeaconServiceInterface.ServiceStub.asInterface(new Foreign(binder));
    // In-process, asInterface returns the stub itself; through Foreign it returns a proxy.
    assertSame(binder, local);
    assertNotSame(binder, remote);

    // Every callback fails after taking the call, so whichever comes first, the others must still get it.
    Recorder a = new Recorder(), b = new Recorder(), c = new Recorder(), gone = new Recorder();
    local.registerCallback(a);
    // Covers three routes: a local stub registered directly, a foreign binder registered via the
    // proxy, and a local stub registered via the proxy.
    remote.registerCallback(IBeaconCallback.CallbackStub.asInterface(new Foreign(b)));
    remote.registerCallback(c);
    local.registerCallback(gone);
    // Unregistering through the proxy must still match a callback registered locally, so gone
    // receives nothing.
    remote.unregisterCallback(gone);

    long end = System.currentTimeMillis() + 10000;
    List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>();
    // Polls every 20 ms, for up to 10 s, until the service has started a scan.
    while (scans.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
    }
    // The extra wait gives a second scan start time to appear, so the count check below would
    // catch it.
    Thread.sleep(200);
    assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    // A major of 40000 is above the signed 16-bit range and must arrive as 40000; the rssi of -70
    // comes from the scan, not from the record.
    scans.get(0).onLeScan(null, -70, BeaconParserTest.record(0xFF, 0x4C, 1, 40000, -59));
    // A record from another maker still reaches every callback, with empty fields, power 0 and the
    // scan's rssi.
    scans.get(0).onLeScan(null, -80, BeaconParserTest.record(0xFF, 0x4D, 1, 2, -59));

    List<String> want = List.of(BeaconParserTest.UUID + "/1/40000/-70/-59", "///-80/0");
    assertEquals(want, a.got);
    assertEquals(want, b.got);
    assertEquals(want, c.got);
    assertEquals(List.of(), gone.got);

    service.destroy();
    // Destroy stops scanning asynchronously, hence this poll bounded to one second.
    for (end = System.currentTimeMillis() + 1000; !shadowOf(adapter).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
    assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
  }

  @Test
  public void failedScanStartWaitsBeforeRetrying() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    // Airplane mode is on, so this start of the scan is expected to fail.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    ServiceController<iBeaconService> service = Robolectric.buildService(iBeaconService.class, BIND);
    // Not create(): it idles the main looper, which may already run the scanner's first toast.
    service.get().onCreate();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Waits, for up to 10 s, until the scanner has queued something on the main looper.
    for (long end = System.currentTimeMillis() + 10000; looper.isIdle() && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
    Thread.sleep(200);
    // Runs only the first queued task: it shows one toast, and the looper is then idle, so no
    // retry is due yet.
    looper.runOneTask();
    assertEquals("1 true", ShadowToast.shownToastCount() + " " + looper.isIdle());
    service.destroy();
  }
}
