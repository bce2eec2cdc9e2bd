/*
 * Delivers a single notification, onIsvStateChanged with a command type string and an int status,
 * from a service back to a client over Binder. A Stub subclass passed through
 * IIsvInterface.registerCallback reaches the service through asInterface, as a Proxy when the
 * client runs in another process. Calling that Proxy writes the token, the string and the int into
 * a Parcel and blocks in transact until the client's onTransact has run the method.
 */
package com.qualcomm.qti.qdma.authmgr.isvInterface;

import android.os.IInterface;
import android.os.RemoteException;

public interface IIsvStateCallback extends IInterface
{
  /** Default implementation for IIsvStateCallback. */
  public static class Default implements IIsvStateCallback
  {
    /**
     * Ignores the notification: nothing happens and no error is raised.
     */
    @Override public void onIsvStateChanged(String cmdType, int status) throws RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IIsvStateCallback
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IIsvStateCallback interface,
     * generating a proxy if needed.
     */
    public static IIsvStateCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null, so code holding this result must check it before notifying.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IIsvStateCallback))) {
        return ((IIsvStateCallback)iin);
      }
      return new IIsvStateCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Codes outside the user call range skip the token check; INTERFACE_TRANSACTION is answered
      // just below with DESCRIPTOR.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        case TRANSACTION_onIsvStateChanged:
        {
          String _arg0;
          // Read as a string and then an int, the order in which Proxy.onIsvStateChanged writes
          // them.
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          data.enforceNoDataAvail();
          this.onIsvStateChanged(_arg0, _arg1);
          // There is no return value, but a no-exception marker is still written because the Proxy
          // always runs readException on the reply.
          reply.writeNoException();
          return true;
        }
        default:
        {
        }
        break;
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements IIsvStateCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onIsvStateChanged(String cmdType, int status) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(cmdType);
          _data.writeInt(status);
          // Flags 0 make this a two-way call, so the notifying thread waits until the client's
          // handler finishes, and readException rethrows any exception the client reported.
          mRemote.transact(Stub.TRANSACTION_onIsvStateChanged, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * The only call code; any other code the Stub receives falls through to Binder.onTransact.
     */
    static final int TRANSACTION_onIsvStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public static final String DESCRIPTOR = "com.qualcomm.qti.qdma.authmgr.isvInterface.IIsvStateCallback";
  public void onIsvStateChanged(String cmdType, int status) throws RemoteException;
}
