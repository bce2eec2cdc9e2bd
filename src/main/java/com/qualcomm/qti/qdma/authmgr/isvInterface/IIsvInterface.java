/*
 * Carries four calls that return booleans between a client and a service over Binder: sendCmd,
 * sendLicense, registerCallback and unregisterCallback. Stub.asInterface gives the client either
 * the service's own Stub, when both run in one process, or a Proxy. The Proxy writes the interface
 * token and the arguments into a Parcel and calls transact with the method's code. Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the abstract method that
 * a subclass implements. It then replies with a no-exception marker and a 1 or 0 result.
 */
package com.qualcomm.qti.qdma.authmgr.isvInterface;

import android.os.IInterface;
import android.os.RemoteException;

public interface IIsvInterface extends IInterface
{
  /** Default implementation for IIsvInterface. */
  public static class Default implements IIsvInterface
  {
    @Override public boolean sendCmd(String caller, String cmd, String val) throws RemoteException
    {
      return false;
    }
    @Override public boolean sendLicense(IIsvLicenseData licenseData) throws RemoteException
    {
      return false;
    }
    @Override public boolean registerCallback(IIsvStateCallback cb, String caller) throws RemoteException
    {
      return false;
    }
    @Override public boolean unregisterCallback(IIsvStateCallback cb) throws RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IIsvInterface
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR makes queryLocalInterface return this Stub, which is what
      // lets asInterface skip the Proxy within one process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IIsvInterface interface,
     * generating a proxy if needed.
     */
    public static IIsvInterface asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Only a binder that lives in this process has a local interface; a remote binder gives null
      // here and is wrapped in a new Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IIsvInterface))) {
        return ((IIsvInterface)iin);
      }
      return new IIsvInterface.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only user call codes carry the interface token, so system codes such as
      // INTERFACE_TRANSACTION skip the check; enforceInterface throws SecurityException when the
      // token does not equal DESCRIPTOR.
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
        case TRANSACTION_sendCmd:
        {
          // The strings are read in the order the Proxy wrote them (caller, cmd, val); reordering
          // either side swaps their values without any error.
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          String _arg2;
          _arg2 = data.readString();
          // Throws when bytes remain after the last argument, so a request carrying more fields
          // than this side reads is rejected.
          data.enforceNoDataAvail();
          boolean _result = this.sendCmd(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_sendLicense:
        {
          IIsvLicenseData _arg0;
          // readTypedObject reads a presence marker first, so a null licenseData written by the
          // Proxy arrives as null; otherwise the object is rebuilt through
          // IIsvLicenseData.CREATOR.
          _arg0 = data.readTypedObject(IIsvLicenseData.CREATOR);
          data.enforceNoDataAvail();
          boolean _result = this.sendLicense(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          IIsvStateCallback _arg0;
          // For a client in another process this yields a Proxy through which the service can
          // later call onIsvStateChanged; a null binder gives a null callback.
          _arg0 = IIsvStateCallback.Stub.asInterface(data.readStrongBinder());
          String _arg1;
          _arg1 = data.readString();
          data.enforceNoDataAvail();
          boolean _result = this.registerCallback(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          IIsvStateCallback _arg0;
          // asInterface builds a new Proxy on each call, so a registered callback is matched by
          // comparing asBinder() results, not the wrapper objects.
          _arg0 = IIsvStateCallback.Stub.asInterface(data.readStrongBinder());
          data.enforceNoDataAvail();
          boolean _result = this.unregisterCallback(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
        }
        break;
      }
      // Codes not matched above go to Binder.onTransact, which handles the framework's own codes
      // and returns false for the rest.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements IIsvInterface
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
      @Override public boolean sendCmd(String caller, String cmd, String val) throws RemoteException
      {
        // Both parcels are recycled in finally, even when transact or readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(caller);
          _data.writeString(cmd);
          _data.writeString(val);
          mRemote.transact(Stub.TRANSACTION_sendCmd, _data, _reply, 0);
          // Rethrows any exception the service wrote in place of writeNoException; the result int
          // is read only after that.
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean sendLicense(IIsvLicenseData licenseData) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes a 0 marker for null, or a 1 marker followed by the data with flags 0, matching
          // readTypedObject in onTransact.
          _data.writeTypedObject(licenseData, 0);
          mRemote.transact(Stub.TRANSACTION_sendLicense, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean registerCallback(IIsvStateCallback cb, String caller) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder; otherwise the callback's binder is sent,
          // which gives the service a handle to call back on.
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          _data.writeString(caller);
          mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean unregisterCallback(IIsvStateCallback cb) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in this order; if the Proxy and the Stub
     * number them differently, a call runs the wrong method.
     */
    static final int TRANSACTION_sendCmd = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_sendLicense = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
  }
  public static final String DESCRIPTOR = "com.qualcomm.qti.qdma.authmgr.isvInterface.IIsvInterface";
  public boolean sendCmd(String caller, String cmd, String val) throws RemoteException;
  public boolean sendLicense(IIsvLicenseData licenseData) throws RemoteException;
  public boolean registerCallback(IIsvStateCallback cb, String caller) throws RemoteException;
  public boolean unregisterCallback(IIsvStateCallback cb) throws RemoteException;
}
