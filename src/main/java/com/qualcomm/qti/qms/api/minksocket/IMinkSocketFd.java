/*
 * Defines a binder IPC contract with one call, request, which sends a socket name to a service and
 * gets back a ParcelFileDescriptor plus an int array that the service fills. Proxy marshals the
 * call on the client side, and Stub.onTransact unmarshals it on the service side and dispatches to
 * the concrete request. asInterface chooses between the local object and a Proxy. Both sides use
 * DESCRIPTOR as the interface token and TRANSACTION_request as the call code, so these must match
 * across processes.
 */
package com.qualcomm.qti.qms.api.minksocket;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IMinkSocketFd extends IInterface
{
  /** Default implementation for IMinkSocketFd. */
  public static class Default implements IMinkSocketFd
  {
    /**
     * Returns null and transacts nothing, so callers of this no-op implementation never receive a
     * descriptor.
     */
    @Override public ParcelFileDescriptor request(String socket, int[] opener_id) throws RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IMinkSocketFd
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IMinkSocketFd interface,
     * generating a proxy if needed.
     */
    public static IMinkSocketFd asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // In the same process the binder returns the Stub itself, so calls skip marshalling. Across
      // processes it returns null, and a Proxy wraps the binder instead.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IMinkSocketFd))) {
        return ((IMinkSocketFd)iin);
      }
      return new IMinkSocketFd.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only user call codes carry the interface token; system codes such as INTERFACE_TRANSACTION
      // skip this check.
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
        case TRANSACTION_request:
        {
          String _arg0;
          _arg0 = data.readString();
          int[] _arg1;
          // Only the array length crosses the wire. The service gets a fresh zeroed array of that
          // length to fill, and a negative length becomes null.
          int _arg1_length = data.readInt();
          if ((_arg1_length<0)) {
            _arg1 = null;
          }
          else {
            _arg1 = new int[_arg1_length];
          }
          // Fails the call if the parcel still holds bytes after the expected arguments.
          data.enforceNoDataAvail();
          android.os.ParcelFileDescriptor _result = this.request(_arg0, _arg1);
          reply.writeNoException();
          // Write order must match the Proxy's read order: the result descriptor first, then the
          // filled array.
          reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          reply.writeIntArray(_arg1);
          return true;
        }
        default:
        {
        }
        break;
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements IMinkSocketFd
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
      @Override public ParcelFileDescriptor request(String socket, int[] opener_id) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.ParcelFileDescriptor _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(socket);
          // opener_id must be non-null because its length is read here. Its contents are not sent:
          // a one-element array simply asks the service for one slot.
          _data.writeInt(opener_id.length);
          mRemote.transact(Stub.TRANSACTION_request, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readTypedObject(ParcelFileDescriptor.CREATOR);
          // Copies the service's values back into the caller's array, which is how the opener
          // handle reaches the caller.
          _reply.readIntArray(opener_id);
        }
        finally {
          // Both parcels are recycled even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    static final int TRANSACTION_request = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public static final String DESCRIPTOR = "com.qualcomm.qti.qms.api.minksocket.IMinkSocketFd";
  public ParcelFileDescriptor request(String socket, int[] opener_id) throws RemoteException;
}
