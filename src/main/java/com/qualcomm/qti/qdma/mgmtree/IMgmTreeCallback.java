/*
 * Binder interface for a single notification sent back to a client. The service side holds a Proxy
 * and calls onSessionFinished, which carries no arguments and returns no result. The client
 * implements Stub, whose onTransact checks the interface token and runs onSessionFinished. Default
 * does nothing.
 */
package com.qualcomm.qti.qdma.mgmtree;

import android.os.IInterface;
import android.os.RemoteException;

public interface IMgmTreeCallback extends IInterface
{
  /** Default implementation for IMgmTreeCallback. */
  public static class Default implements IMgmTreeCallback
  {
    /**
     * The body is empty, so calling onSessionFinished on Default has no effect.
     */
    @Override public void onSessionFinished() throws RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IMgmTreeCallback
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IMgmTreeCallback interface,
     * generating a proxy if needed.
     */
    public static IMgmTreeCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IMgmTreeCallback))) {
        return ((IMgmTreeCallback)iin);
      }
      // A callback binder with no local interface is wrapped in Proxy, so onSessionFinished
      // becomes a transact call.
      return new IMgmTreeCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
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
        case TRANSACTION_onSessionFinished:
        {
          // The call carries no arguments, so any bytes left after the token fail the call.
          data.enforceNoDataAvail();
          this.onSessionFinished();
          // Only the no-exception marker is written, because there is no result value.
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
    private static class Proxy implements IMgmTreeCallback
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
      @Override public void onSessionFinished() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flag 0 is not one-way, so the caller waits until the client's onSessionFinished has
          // returned and the reply arrives.
          mRemote.transact(Stub.TRANSACTION_onSessionFinished, _data, _reply, 0);
          // Rethrows an exception the client side wrote into the reply. Since there is no result,
          // the marker is all the reply holds.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * This is the only call code, and Stub and Proxy both use it.
     */
    static final int TRANSACTION_onSessionFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public static final String DESCRIPTOR = "com.qualcomm.qti.qdma.mgmtree.IMgmTreeCallback";
  public void onSessionFinished() throws RemoteException;
}
