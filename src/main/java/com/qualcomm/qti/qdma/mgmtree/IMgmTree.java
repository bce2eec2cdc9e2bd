/*
 * Binder interface for a management tree service. Callers register or unregister IMgmTreeCallback
 * listeners, run a tree action given as action, path and value strings, query DME and session
 * state, start a periodic CI session, and fetch a target date and a device info array. A call from
 * another process goes through Proxy, which writes the interface token and arguments into a parcel
 * and transacts with a fixed code. Stub.onTransact on the serving side checks the token, reads the
 * arguments in the same order, calls the implementation, and writes a no-exception marker before
 * the result. Default answers every call with false or null and does no IPC.
 */
package com.qualcomm.qti.qdma.mgmtree;

import android.os.IInterface;
import android.os.RemoteException;

public interface IMgmTree extends IInterface
{
  /** Default implementation for IMgmTree. */
  public static class Default implements IMgmTree
  {
    /**
     * Every Default method ignores its arguments and returns false, null or, for asBinder, a null
     * binder. It never touches a parcel.
     */
    @Override public boolean unregisterCallback(IMgmTreeCallback callback) throws RemoteException
    {
      return false;
    }
    @Override public boolean registerCallback(IMgmTreeCallback callback) throws RemoteException
    {
      return false;
    }
    @Override public String mgmTreeAction(String action, String path, String value) throws RemoteException
    {
      return null;
    }
    @Override public boolean isDMEInitialized() throws RemoteException
    {
      return false;
    }
    @Override public boolean startPeriodicCISession() throws RemoteException
    {
      return false;
    }
    @Override public boolean isSessionRunning() throws RemoteException
    {
      return false;
    }
    @Override public String getTargetDate() throws RemoteException
    {
      return null;
    }
    @Override public String[] onGetDeviceInfo() throws RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IMgmTree
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR is what lets asInterface return the same object
      // to a caller in the same process instead of a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IMgmTree interface,
     * generating a proxy if needed.
     */
    public static IMgmTree asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy, so callers must check the result.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IMgmTree))) {
        return ((IMgmTree)iin);
      }
      // When there is no local object, the binder lives elsewhere, and Proxy turns each method
      // into a transact call.
      return new IMgmTree.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only user call codes carry the interface token. enforceInterface checks it against
      // DESCRIPTOR and rejects a mismatch, while INTERFACE_TRANSACTION skips the check.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers the descriptor query that binder clients use to learn which interface this
        // object implements.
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
          IMgmTreeCallback _arg0;
          // A null binder written by the Proxy comes back as a null callback and is passed to the
          // implementation unchanged.
          _arg0 = IMgmTreeCallback.Stub.asInterface(data.readStrongBinder());
          // Fails the call if the parcel still holds bytes after the arguments read above.
          data.enforceNoDataAvail();
          boolean _result = this.unregisterCallback(_arg0);
          reply.writeNoException();
          // Booleans travel as an int, 1 or 0, and the Proxy side treats any nonzero value as
          // true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          IMgmTreeCallback _arg0;
          _arg0 = IMgmTreeCallback.Stub.asInterface(data.readStrongBinder());
          data.enforceNoDataAvail();
          boolean _result = this.registerCallback(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_mgmTreeAction:
        {
          String _arg0;
          // The three strings are read as action, path and value, the order Proxy.mgmTreeAction
          // writes them. Changing the order on one side alone would swap the arguments.
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          String _arg2;
          _arg2 = data.readString();
          data.enforceNoDataAvail();
          String _result = this.mgmTreeAction(_arg0, _arg1, _arg2);
          reply.writeNoException();
          // A null result is written as a null string and read back as null by the Proxy.
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_isDMEInitialized:
        {
          data.enforceNoDataAvail();
          boolean _result = this.isDMEInitialized();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_startPeriodicCISession:
        {
          data.enforceNoDataAvail();
          boolean _result = this.startPeriodicCISession();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isSessionRunning:
        {
          data.enforceNoDataAvail();
          boolean _result = this.isSessionRunning();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getTargetDate:
        {
          data.enforceNoDataAvail();
          String _result = this.getTargetDate();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_onGetDeviceInfo:
        {
          data.enforceNoDataAvail();
          String[] _result = this.onGetDeviceInfo();
          reply.writeNoException();
          // A null array is written with a marker that createStringArray on the Proxy side turns
          // back into null.
          reply.writeStringArray(_result);
          return true;
        }
        default:
        {
        }
        // Codes not listed here fall through to Binder.onTransact, which handles the framework's
        // own codes.
        break;
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements IMgmTree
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
      @Override public boolean unregisterCallback(IMgmTreeCallback callback) throws RemoteException
      {
        // The data parcel is obtained for the remote binder. Both parcels are recycled in the
        // finally block whether or not transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder instead of failing here.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // Flag 0 makes this a two-way call, so the thread blocks until the service has filled
          // the reply parcel.
          mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          // This must come before the result read, because it rethrows any exception the service
          // wrote in place of the no-exception marker.
          _reply.readException();
          // Reads the 1 or 0 int written by the Stub, and any nonzero value gives true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean registerCallback(IMgmTreeCallback callback) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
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
      @Override public String mgmTreeAction(String action, String path, String value) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(action);
          _data.writeString(path);
          _data.writeString(value);
          mRemote.transact(Stub.TRANSACTION_mgmTreeAction, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isDMEInitialized() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isDMEInitialized, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean startPeriodicCISession() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_startPeriodicCISession, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isSessionRunning() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isSessionRunning, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String getTargetDate() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getTargetDate, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String[] onGetDeviceInfo() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain(asBinder());
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onGetDeviceInfo, _data, _reply, 0);
          _reply.readException();
          // createStringArray returns null when the service returned a null array.
          _result = _reply.createStringArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Each code is FIRST_CALL_TRANSACTION plus a position from 0 to 7. Stub and Proxy read the
     * same constants, so the service and its callers must agree on this numbering.
     */
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_mgmTreeAction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_isDMEInitialized = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_startPeriodicCISession = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_isSessionRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getTargetDate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_onGetDeviceInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
  }
  /**
   * Interface token that every Proxy call writes and Stub.onTransact checks. It is also the key
   * used with attachInterface and queryLocalInterface.
   */
  public static final String DESCRIPTOR = "com.qualcomm.qti.qdma.mgmtree.IMgmTree";
  public boolean unregisterCallback(IMgmTreeCallback callback) throws RemoteException;
  public boolean registerCallback(IMgmTreeCallback callback) throws RemoteException;
  /**
   * Takes action, tree path and value strings and returns a string result, and any of these may
   * cross the parcel as null.
   */
  public String mgmTreeAction(String action, String path, String value) throws RemoteException;
  public boolean isDMEInitialized() throws RemoteException;
  public boolean startPeriodicCISession() throws RemoteException;
  public boolean isSessionRunning() throws RemoteException;
  public String getTargetDate() throws RemoteException;
  public String[] onGetDeviceInfo() throws RemoteException;
}
