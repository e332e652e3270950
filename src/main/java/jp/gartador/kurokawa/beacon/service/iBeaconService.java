/*
 * A background service that scans for Bluetooth LE advertisements and forwards each one, parsed as
 * a beacon, to every callback registered through the bound IBeaconServiceInterface. A
 * BeaconScanner loops on its own thread: it scans for 2000 ms, stops, waits 5000 ms and repeats,
 * so it listens for about 2 of every 7 seconds. Each scan result is parsed by BeaconParser and
 * handed to broadcastBeacon, which calls onBeacon on the registered callbacks. onCreate starts the
 * thread, onDestroy interrupts it, and onStartCommand starts a new one if the old one has ended.
 */
package jp.gartador.kurokawa.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import beaconmodel.BeaconInfo;
import beaconparser.BeaconParser;

public class iBeaconService extends Service {

  private String            tag    = "iBeaconService";
  final  long   scanDurationMs     = 2000l;
  final  long   scanIntervalMs     = 5000l;
  BluetoothManager bluetoothManager;
  private Thread scannerThread;

  /**
   * RemoteCallbackList keys each callback by its binder and drops callbacks whose process has
   * died.
   */
  private final RemoteCallbackList<IBeaconCallback> callbacks = new RemoteCallbackList<>();

  private IBeaconServiceInterface.ServiceStub binder = new IBeaconServiceInterface.ServiceStub() {

    @Override
    public void unregisterCallback(IBeaconCallback callback) {
      callbacks.unregister(callback);
    }

    @Override
    public void registerCallback(IBeaconCallback callback) {
      callbacks.register(callback);
    }

  };

  private void broadcastBeacon(String uuid, String major, String minor, int rssi, int power) {

    // beginBroadcast takes a snapshot of the callbacks and must be matched by finishBroadcast. If
    // the count is 0, nothing is sent.
    int count = callbacks.beginBroadcast();

    for (int i = 0; i < count; i++) {
      try {
        // When a client throws RemoteException it is skipped, so the remaining callbacks still get
        // the beacon.
        callbacks.getBroadcastItem(i).onBeacon(uuid, major, minor, rssi, power);
      } catch (RemoteException ignored) {

      }

    }
    callbacks.finishBroadcast();
  }

  public class BeaconScanner implements Runnable {

    private boolean         scanning = true;
    private BluetoothAdapter adapter = null;

    private ArrayList<BeaconInfo> beacons;

    private BeaconScanner(BluetoothAdapter adapter) {
      this.adapter = adapter;
      this.beacons = new ArrayList<>();
    }

    @Override
    public void run() {

      while (true) {

        if (!scanning) {
          continue;
        }

        try {

          if (adapter == null) {

            adapter = bluetoothManager.getAdapter();
          }

          // With no adapter, or with Bluetooth turned off, the loop waits one interval and checks
          // again instead of scanning.
          if (adapter == null || !adapter.isEnabled()) {

            Thread.sleep(scanIntervalMs);
            continue;
          }

          // startLeScan and both stopLeScan calls use the same scanCallback field, and that object
          // is what identifies the scan to stop.
          boolean startScanResult = adapter.startLeScan(scanCallback);

          if (!startScanResult) {

            // Toasts must be shown from the main thread, so the message is posted to the main
            // looper from this scanner thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

              @Override
              public void run() {
                Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();

              }
            });
            Thread.sleep(scanIntervalMs);
            continue;
          }

          // Scanning stops after the sleep, or when onDestroy interrupts it.
          Thread.sleep(scanDurationMs);

          adapter.stopLeScan(scanCallback);

          Thread.sleep(scanIntervalMs);

        } catch (InterruptedException ignored) {

          // Only onDestroy interrupts the scanner: the scan stops and the thread ends.
          if (adapter != null) {
            adapter.stopLeScan(scanCallback);
          }
          return;
        }
      }

    }

    //getting beacon(Call only when detected beacon)
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {

        BeaconParser parser = new BeaconParser();
        BeaconInfo   beacon = parser.parse(scanRecord);

        // rssi is supplied by the system for this sighting, while uuid, major, minor and power
        // come from the parsed record.
        broadcastBeacon(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), rssi, beacon.getTxPower());
      }
    };

  }

  @Override
  //iBeacon serviceのbind
  public IBinder onBind(Intent intent) {
    // Binding with any other action returns null, and that client gets no interface.
    if (IBeaconServiceInterface.class.getName().equals(intent.getAction())) {

      return binder;
    }
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    bluetoothManager = (BluetoothManager) this.getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
    BluetoothAdapter adapter        = bluetoothManager.getAdapter();
    BeaconScanner    beaconScanner = new BeaconScanner(adapter);
    // One scanner thread starts here and runs until onDestroy; onStartCommand starts another only
    // when it has ended.
    scannerThread = new Thread(beaconScanner);
    scannerThread.start();

    return;
  }

  @Override
  public void onDestroy() {

    scannerThread.interrupt();
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Once run has returned, the thread is no longer alive and a new scanner replaces it. While
    // the thread is running, repeated start commands leave it alone.
    if (!scannerThread.isAlive()) {
      BluetoothAdapter adapter = ((BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE)).getAdapter();

      BeaconScanner beaconScanner = new BeaconScanner(adapter);
      scannerThread = new Thread(beaconScanner);
      scannerThread.start();
    }

    // START_STICKY asks the system to recreate the service after killing it. The intent is not
    // read here, so the null intent a sticky restart can deliver does no harm.
    return START_STICKY;
  }
}
