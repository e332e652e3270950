/*
 * Defines the Binder interface a client uses to register and unregister an IBeaconCallback with
 * the beacon service. On the client side, ServiceProxy puts the callback's binder in a parcel and
 * sends it as a one-way transaction. On the service side, ServiceStub reads the binder back, turns
 * it into an IBeaconCallback with CallbackStub.asInterface, and calls the subclass's
 * registerCallback or unregisterCallback. FIRST_CALL_TRANSACTION means register and the next code
 * means unregister, so proxy and stub must keep the same numbering. asInterface returns the local
 * stub for a binder in this process and a ServiceProxy otherwise.
 */
package jp.gartador.kurokawa.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBeaconServiceInterface extends IInterface {

  public abstract static class ServiceStub extends Binder implements IBeaconServiceInterface {
    public ServiceStub() {
      this.attachInterface(this, "jp.gartador.kurokawa.beacon.service.iBeaconServiceInterface");
    }

    public static IBeaconServiceInterface asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      } else {
        IInterface local = binder.queryLocalInterface("jp.gartador.kurokawa.beacon.service.iBeaconServiceInterface");
        return local instanceof IBeaconServiceInterface ? (IBeaconServiceInterface) local : new ServiceProxy(binder);
      }
    }

    public static IBeaconServiceInterface getDefaultImpl() {
      return ServiceProxy.sDefaultImpl;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != INTERFACE_TRANSACTION) {
        switch (code) {
          case FIRST_CALL_TRANSACTION:
            data.enforceInterface("jp.gartador.kurokawa.beacon.service.iBeaconServiceInterface");
            // A null binder in the parcel yields a null callback here, because
            // CallbackStub.asInterface returns null for null.
            this.registerCallback(IBeaconCallback.CallbackStub.asInterface(data.readStrongBinder()));
            return true;
          // Unregistering has to carry the same callback binder that was registered.
          // iBeaconService hands it to a RemoteCallbackList, which matches entries by binder.
          case FIRST_CALL_TRANSACTION + 1:
            data.enforceInterface("jp.gartador.kurokawa.beacon.service.iBeaconServiceInterface");
            this.unregisterCallback(IBeaconCallback.CallbackStub.asInterface(data.readStrongBinder()));
            return true;
          default:
            return super.onTransact(code, data, reply, flags);
        }
      } else {
        reply.writeString("jp.gartador.kurokawa.beacon.service.iBeaconServiceInterface");
        return true;
      }
    }

    private static class ServiceProxy implements IBeaconServiceInterface {
      /**
       * This is the fallback used when transact returns false. While it is null, the call is
       * dropped.
       */
      public static IBeaconServiceInterface sDefaultImpl;
      private IBinder remote;

      ServiceProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public void registerCallback(IBeaconCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("jp.gartador.kurokawa.beacon.service.iBeaconServiceInterface");
          IBinder callbackBinder;
          // A null callback is sent as a null binder instead of failing on asBinder().
          if (callback != null) {
            callbackBinder = callback.asBinder();
          } else {
            callbackBinder = null;
          }

          // writeStrongBinder passes a live reference, so the service can later call onBeacon back
          // on this callback.
          data.writeStrongBinder(callbackBinder);
          // The call is one-way, so this returns without waiting for the service. The registration
          // may not have run yet when the method returns.
          boolean handled = this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
          if (!handled) {
            IBeaconServiceInterface defaultImpl = ServiceStub.getDefaultImpl();
            if (defaultImpl != null) {
              defaultImpl.registerCallback(callback);
            }
          }
        } finally {
          data.recycle();
        }

      }

      @Override
      public void unregisterCallback(IBeaconCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("jp.gartador.kurokawa.beacon.service.iBeaconServiceInterface");
          IBinder callbackBinder;
          if (callback != null) {
            callbackBinder = callback.asBinder();
          } else {
            callbackBinder = null;
          }

          data.writeStrongBinder(callbackBinder);
          // Same one-way transport as registerCallback, using the next code.
          boolean handled = this.remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, null, IBinder.FLAG_ONEWAY);
          if (!handled) {
            IBeaconServiceInterface defaultImpl = ServiceStub.getDefaultImpl();
            if (defaultImpl != null) {
              defaultImpl.unregisterCallback(callback);
            }
          }
        } finally {
          data.recycle();
        }

      }
    }
  }

  void unregisterCallback(IBeaconCallback callback) throws RemoteException;

  void registerCallback(IBeaconCallback callback) throws RemoteException;

}
