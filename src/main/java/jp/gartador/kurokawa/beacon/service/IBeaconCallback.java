/*
 * Defines a one-method Binder interface that carries a beacon sighting (uuid, major, minor, rssi,
 * power) between processes. CallbackStub is the receiving side: a subclass implements onBeacon,
 * and onTransact unpacks each incoming parcel into that call. CallbackProxy is the sending side:
 * it writes the same five values in the same order and sends them as a one-way transaction.
 * asInterface chooses between the two, returning the local object when the binder lives in this
 * process and a proxy otherwise.
 */
package jp.gartador.kurokawa.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBeaconCallback extends IInterface {

  public abstract static class CallbackStub extends Binder implements IBeaconCallback {

    private static class CallbackProxy implements IBeaconCallback {
      /**
       * This is the fallback called when transact returns false. While it is null, such a call is
       * simply dropped.
       */
      public static IBeaconCallback sDefaultImpl;
      private IBinder remote;

      CallbackProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public void onBeacon(String uuid, String major, String minor, int rssi, int power) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          // This descriptor must equal the one attached in the constructor and checked by
          // enforceInterface, or the receiver rejects the parcel.
          data.writeInterfaceToken("jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
          data.writeString(uuid);
          data.writeString(major);
          data.writeString(minor);
          data.writeInt(rssi);
          data.writeInt(power);
          // One-way: no reply parcel is used, and the caller does not wait for the receiver.
          boolean handled = this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
          if (!handled) {
            IBeaconCallback defaultImpl = CallbackStub.getDefaultImpl();
            if (defaultImpl != null) {
              defaultImpl.onBeacon(uuid, major, minor, rssi, power);
            }
          }
        } finally {
          data.recycle();
        }

      }
    }

    public CallbackStub() {
      // Attaching the descriptor lets queryLocalInterface in asInterface hand back this object
      // directly to callers in the same process.
      this.attachInterface(this, "jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
    }

    public static IBeaconCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      } else {
        IInterface local = binder.queryLocalInterface("jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
        return local instanceof IBeaconCallback ? (IBeaconCallback) local : new CallbackProxy(binder);
      }
    }

    public static IBeaconCallback getDefaultImpl() {
      return CallbackProxy.sDefaultImpl;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // INTERFACE_TRANSACTION is answered with the descriptor.
      if (code != INTERFACE_TRANSACTION) {
        switch (code) {
          case FIRST_CALL_TRANSACTION:
            data.enforceInterface("jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
            // The arguments are read in the order the proxy wrote them: three strings, then rssi
            // and power.
            this.onBeacon(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt());
            return true;
          default:
            return super.onTransact(code, data, reply, flags);
        }
      } else {
        reply.writeString("jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
        return true;
      }
    }
  }

  void onBeacon(String uuid, String major, String minor, int rssi, int power) throws RemoteException;

}
