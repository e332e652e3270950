package jp.gartador.kurokawa.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for beacon callbacks. The descriptor string and transaction code must match on
 * both sides of the connection.
 */
public interface IBeaconCallback extends IInterface {

  public abstract static class CallbackStub extends Binder implements IBeaconCallback {

    private static class CallbackProxy implements IBeaconCallback {
      /**
       * Used only when transact reports the call was not handled; it stays null unless assigned.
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
          // Written fields must keep the order uuid, major, minor, rssi, power, which onTransact
          // reads back in the same order.
          data.writeInterfaceToken("jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
          data.writeString(uuid);
          data.writeString(major);
          data.writeString(minor);
          data.writeInt(rssi);
          data.writeInt(power);
          // Flag 1 is IBinder.FLAG_ONEWAY. No reply parcel is used, and the caller does not wait
          // for the receiver.
          boolean handled = this.remote.transact(1, data, (Parcel) null, 1);
          if (!handled) {
            IBeaconCallback defaultImpl = jp.gartador.kurokawa.beacon.service.IBeaconCallback.CallbackStub.getDefaultImpl();
            if (defaultImpl != null) {
              IBeaconCallback fallback = jp.gartador.kurokawa.beacon.service.IBeaconCallback.CallbackStub.getDefaultImpl();
              fallback.onBeacon(uuid, major, minor, rssi, power);
            }
          }
        } finally {
          // The parcel is recycled on every path, including when transact throws.
          data.recycle();
        }

      }
    }

    public CallbackStub() {
      // Registering the descriptor lets queryLocalInterface return this object within the same
      // process.
      this.attachInterface(this, "jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
    }

    public static IBeaconCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      } else {
        IInterface local = binder.queryLocalInterface("jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
        // A same-process binder is used directly without parceling; otherwise calls go through a
        // proxy. A null binder yields null.
        return (IBeaconCallback) (local != null && local instanceof IBeaconCallback ? (IBeaconCallback) local : new CallbackProxy(binder));
      }
    }

    public static IBeaconCallback getDefaultImpl() {
      return jp.gartador.kurokawa.beacon.service.IBeaconCallback.CallbackStub.CallbackProxy.sDefaultImpl;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // 1598968902 is IBinder.INTERFACE_TRANSACTION; it is answered with the descriptor.
      if (code != 1598968902) {
        switch (code) {
          case 1:
            data.enforceInterface("jp.gartador.kurokawa.beacon.service.iBeaconServiceCallback");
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
