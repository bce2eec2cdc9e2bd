/*
 * Binder interface with one call, getQccUiVer, which returns a string from the serving side. Proxy
 * writes the interface token and transacts synchronously. Stub.onTransact checks the token,
 * rejects leftover data, calls the implementation, and writes a no-exception marker followed by
 * the string. asInterface returns the local Stub when one is registered under DESCRIPTOR and
 * otherwise wraps the binder in Proxy, while Default returns null without any IPC.
 */
package com.qualcomm.qti.qdma.util;

import android.os.IInterface;
import android.os.RemoteException;

public interface IQccUiInterface extends IInterface
{
  /** Default implementation for IQccUiInterface. */
  public static class Default implements IQccUiInterface
  {
    @Override public String getQccUiVer() throws RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IQccUiInterface
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR lets queryLocalInterface find this object, so callers in the
      // same process skip parceling.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IQccUiInterface interface,
     * generating a proxy if needed.
     */
    public static IQccUiInterface asInterface(android.os.IBinder obj)
    {
      // A null binder gives null, not a Proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IQccUiInterface))) {
        return ((IQccUiInterface)iin);
      }
      return new IQccUiInterface.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // The token is checked only for user call codes, and INTERFACE_TRANSACTION is answered below
      // without it.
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
        case TRANSACTION_getQccUiVer:
        {
          data.enforceNoDataAvail();
          String _result = this.getQccUiVer();
          reply.writeNoException();
          // A null version string is written as null and read back as null by the Proxy.
          reply.writeString(_result);
          return true;
        }
        default:
        {
        }
        break;
      }
      // Unknown codes go to Binder.onTransact.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements IQccUiInterface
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
      @Override public String getQccUiVer() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getQccUiVer, _data, _reply, 0);
          // This must run before readString, because it rethrows an exception the service wrote
          // instead of the no-exception marker.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // Recycling in finally returns both parcels even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Stub and Proxy share this code, so both sides must agree on it.
     */
    static final int TRANSACTION_getQccUiVer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public static final String DESCRIPTOR = "com.qualcomm.qti.qdma.util.IQccUiInterface";
  public String getQccUiVer() throws RemoteException;
}
