/*
 * Lets a client ask a service to run uploads and downloads and to register or unregister an
 * IFileDeliveryCallback, all over Binder, with a boolean result for each call. Stub.asInterface
 * gives the client either the local Stub or a Proxy. Each Proxy method writes the interface token
 * and its arguments into a Parcel and calls transact with the method's code. It then reads back an
 * exception marker followed by a 1 or 0 result. Stub.onTransact checks the token, reads the
 * arguments in the same order, rejects leftover bytes and calls the abstract method that a
 * subclass implements. Callbacks cross as binders, so the service can reach the client later.
 */
package com.qualcomm.qti.qdma.filedelivery;

import android.os.IInterface;
import android.os.RemoteException;

public interface IFileDelivery extends IInterface
{
  /** Default implementation for IFileDelivery. */
  public static class Default implements IFileDelivery
  {
    @Override public boolean unregisterCallback(IFileDeliveryCallback cb) throws RemoteException
    {
      return false;
    }
    @Override public boolean registerCallback(IFileDeliveryCallback cb) throws RemoteException
    {
      return false;
    }
    @Override public boolean upload(int clientID, int conn_type, long requestTimer, long connTimer) throws RemoteException
    {
      return false;
    }
    @Override public boolean download(int clientID, String version, String key, int requestType, int conn_type, long requestTimer, long connTimer) throws RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IFileDelivery
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching under DESCRIPTOR makes queryLocalInterface return this object within its own
      // process, so asInterface hands back the Stub directly and no Parcel is built.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IFileDelivery interface,
     * generating a proxy if needed.
     */
    public static IFileDelivery asInterface(android.os.IBinder obj)
    {
      // A null binder gives null rather than a Proxy.
      if ((obj==null)) {
        return null;
      }
      // A binder from another process has no local interface, so execution falls through to a new
      // Proxy on each call.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IFileDelivery))) {
        return ((IFileDelivery)iin);
      }
      return new IFileDelivery.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only user call codes carry the interface token; enforceInterface throws SecurityException
      // when the token does not equal DESCRIPTOR.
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
        case TRANSACTION_unregisterCallback:
        {
          IFileDeliveryCallback _arg0;
          // For a remote client, asInterface builds a new Proxy on each call, so unregistering has
          // to compare asBinder() results rather than the wrapper objects.
          _arg0 = IFileDeliveryCallback.Stub.asInterface(data.readStrongBinder());
          data.enforceNoDataAvail();
          boolean _result = this.unregisterCallback(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          IFileDeliveryCallback _arg0;
          _arg0 = IFileDeliveryCallback.Stub.asInterface(data.readStrongBinder());
          data.enforceNoDataAvail();
          boolean _result = this.registerCallback(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_upload:
        {
          // Reads two ints and then two longs (clientID, conn_type, requestTimer, connTimer) to
          // match Proxy.upload field by field; reading an int where a long was written would shift
          // every later field.
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          long _arg2;
          _arg2 = data.readLong();
          long _arg3;
          _arg3 = data.readLong();
          // Throws when bytes remain after the last read, so a caller that writes more arguments
          // than this side expects is rejected.
          data.enforceNoDataAvail();
          boolean _result = this.upload(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_download:
        {
          // Reads the seven arguments in the order clientID, version, key, requestType, conn_type,
          // requestTimer, connTimer; version and key arrive as null if the Proxy wrote null
          // strings.
          int _arg0;
          _arg0 = data.readInt();
          String _arg1;
          _arg1 = data.readString();
          String _arg2;
          _arg2 = data.readString();
          int _arg3;
          _arg3 = data.readInt();
          int _arg4;
          _arg4 = data.readInt();
          long _arg5;
          _arg5 = data.readLong();
          long _arg6;
          _arg6 = data.readLong();
          data.enforceNoDataAvail();
          boolean _result = this.download(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
          reply.writeNoException();
          // Encodes the boolean as 1 or 0; the Proxy treats any nonzero int as true.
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
    /**
     * Client-side holder of the remote binder; every call passes flags 0, so it blocks until the
     * service replies.
     */
    private static class Proxy implements IFileDelivery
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
      @Override public boolean unregisterCallback(IFileDeliveryCallback cb) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback goes out as a null binder and arrives in onTransact as a null
          // IFileDeliveryCallback.
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          // Rethrows an exception that the service reported in place of writeNoException; the
          // result int is read only after that.
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          // Both parcels are recycled in finally, also when transact throws, for example because
          // the service process died.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean registerCallback(IFileDeliveryCallback cb) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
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
      @Override public boolean upload(int clientID, int conn_type, long requestTimer, long connTimer) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(clientID);
          _data.writeInt(conn_type);
          _data.writeLong(requestTimer);
          _data.writeLong(connTimer);
          mRemote.transact(Stub.TRANSACTION_upload, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean download(int clientID, String version, String key, int requestType, int conn_type, long requestTimer, long connTimer) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(clientID);
          // The two strings sit between the ints in the Parcel, so their position must match the
          // reads in onTransact exactly.
          _data.writeString(version);
          _data.writeString(key);
          _data.writeInt(requestType);
          _data.writeInt(conn_type);
          _data.writeLong(requestTimer);
          _data.writeLong(connTimer);
          mRemote.transact(Stub.TRANSACTION_download, _data, _reply, 0);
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
     * Numbering here starts with unregisterCallback, unlike IIsvInterface; both ends of this
     * interface must share it, since a mismatched code runs a different method or falls to the
     * default branch.
     */
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_upload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_download = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
  }
  /**
   * Every Proxy call writes this token first, and onTransact checks it before reading any
   * argument.
   */
  public static final String DESCRIPTOR = "com.qualcomm.qti.qdma.filedelivery.IFileDelivery";
  public boolean unregisterCallback(IFileDeliveryCallback cb) throws RemoteException;
  public boolean registerCallback(IFileDeliveryCallback cb) throws RemoteException;
  public boolean upload(int clientID, int conn_type, long requestTimer, long connTimer) throws RemoteException;
  public boolean download(int clientID, String version, String key, int requestType, int conn_type, long requestTimer, long connTimer) throws RemoteException;
}
