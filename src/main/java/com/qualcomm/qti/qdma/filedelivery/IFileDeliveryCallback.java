/*
 * Binder interface that declares no calls of its own. The only transaction it answers is the
 * interface query, which it replies to with DESCRIPTOR. Stub is the receiving side and Proxy wraps
 * a remote binder. asInterface chooses between the two by asking the binder for a local object
 * registered under DESCRIPTOR.
 */
package com.qualcomm.qti.qdma.filedelivery;

import android.os.IInterface;

public interface IFileDeliveryCallback extends IInterface
{
  /** Default implementation for IFileDeliveryCallback. */
  public static class Default implements IFileDeliveryCallback
  {
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IFileDeliveryCallback
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IFileDeliveryCallback interface,
     * generating a proxy if needed.
     */
    public static IFileDeliveryCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IFileDeliveryCallback))) {
        return ((IFileDeliveryCallback)iin);
      }
      // A binder with no local interface under DESCRIPTOR is wrapped in Proxy, which here only
      // exposes that remote binder.
      return new IFileDeliveryCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // The token is checked only for user call codes. With no calls declared, each such code is
      // checked and then handed on to Binder.onTransact.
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
      // With no declared methods this switch has only the default branch, so any code other than
      // INTERFACE_TRANSACTION ends in Binder.onTransact.
      switch (code)
      {
        default:
        {
        }
        break;
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements IFileDeliveryCallback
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
    }
  }
  public static final String DESCRIPTOR = "com.qualcomm.qti.qdma.filedelivery.IFileDeliveryCallback";
}
