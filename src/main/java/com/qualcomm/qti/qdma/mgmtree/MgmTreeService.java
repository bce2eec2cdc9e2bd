/*
 * Bound service that exposes the IMgmTree binder. Through it, clients read and write management
 * tree nodes via DMEFacade, check DME initialization, start a periodic check-in, query session
 * state, and read values stored in the device-protected "pci" preferences. Static fields share
 * state with the rest of the app: a bound flag, a session-running flag set through
 * setSessionRunning, and a callback list that sessionFinished broadcasts to. Start commands do
 * nothing, and the service is not restarted after being killed.
 */
package com.qualcomm.qti.qdma.mgmtree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.PeriodicCI;

public class MgmTreeService extends Service {
	
	private static final String LOG_TAG = "MgmTreeService";

	/**
	 * The list is static so that the static sessionFinished can reach it from outside the service
	 * instance; RemoteCallbackList drops callbacks whose client process dies.
	 */
	private static final RemoteCallbackList<IMgmTreeCallback> callbacks = new RemoteCallbackList<IMgmTreeCallback>(); 
	
	private static boolean mIsBound = false;
	private static boolean bIsSessionRunning = false;
	
	public static boolean getSessionRunning() {
		return bIsSessionRunning;
	}
	
	public static void setSessionRunning(boolean bState) {
		bIsSessionRunning = bState;
	}
	
	public static boolean isBound() {
		return mIsBound;
	}
	
	// notifies the registered callbacks that the session has finished
	public static void sessionFinished() {
		
		// mIsBound is a single flag, not a count: any onBind sets it true and onUnbind sets it
		// false.
		if(!isBound())
			return;
		
		// beginBroadcast must be paired with finishBroadcast, and only one broadcast may be in
		// progress on this list at a time.
		int cnt = callbacks.beginBroadcast();
		for(int idx=0; (idx < cnt);idx++) {
			IMgmTreeCallback callback = callbacks.getBroadcastItem(idx);
			// send notification
			try {
				callback.onSessionFinished();
			} catch (RemoteException e) {
				// A failure in one client is logged, and the loop goes on to notify the rest.
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, ">> onBind()");
		mIsBound = true;
		
		return mBinder;
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.i(LOG_TAG, ">> onUnbind(), argIntent=" + intent);
    	mIsBound = false;
    	// The default onUnbind returns false, so onRebind is not called for clients that bind
    	// again.
    	return super.onUnbind(intent);
    }	
    
	private IMgmTree.Stub mBinder = new IMgmTree.Stub() {		

		@Override
		public boolean unregisterCallback(IMgmTreeCallback callback) throws RemoteException {
			return callbacks.unregister(callback);
		}
		
		@Override
		public boolean registerCallback(IMgmTreeCallback callback) throws RemoteException {
			return callbacks.register(callback);
		}
		
		@Override
		public String mgmTreeAction(String action, String path, String value) 
		throws RemoteException {
			ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();

			// "IPTH_ERROR" is also the result when action is neither "Replace" nor "Get".
			if (!appMgr.isOkToRun())
				return "IPTH_ERROR";
			
			Log.d(LOG_TAG, ">> mgmTreeAction() action=" + action + ", path =" + path + ", value=" + value);
			String ret = "IPTH_ERROR"; 
			
			// action must be non-null; it is matched case-sensitively.
			switch( action )
			{			
				case "Replace":
				{
					// The two listed paths pass format code 5 to mtreeSetNative, and every other
					// path passes 4.
					int nFormat = 4;
					if (path.equals("./Qcc/Reg/Cfg/CheckInFreq") ||
						path.equals("./InnoPath/Custom/Configuration/Logger/loggerLevel")) {
						nFormat = 5;
					}
					int iret = DMEFacade.mtreeSetNative(path, value, nFormat, false); 
					ret = String.valueOf(iret);
					// The CheckInFreq value is stored and PeriodicCI rescheduled whatever iret the
					// native write returned.
					if (path.equals("./Qcc/Reg/Cfg/CheckInFreq")) {
						// Device-protected storage is readable before the user unlocks the device.
						SharedPreferences prefs = ApplicationManager.getContext().createDeviceProtectedStorageContext().getSharedPreferences("pci", 0); // MODE_PRIVATE
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("pci_checkinfreq_update", value);
						// commit writes synchronously, so the new frequency is saved before
						// PeriodicCI.schedule runs.
						editor.commit();
						PeriodicCI.schedule(ApplicationManager.getContext());
					}
					break;
				}
				case "Get":
				{
					ret = DMEFacade.mtreeGetNative(path); 
					break;
				}
			}

			return ret;
		}

		@Override
		public boolean isDMEInitialized() throws RemoteException {
			Log.d(LOG_TAG, ">> isDMEInitialized()");
			// When DME is ready, the stored values are logged and true is returned. Otherwise main
			// job 14 is queued and false is returned, so callers may ask again later.
			if (((ApplicationManager)getApplicationContext()).isDMEInitialzed()) {
				SharedPreferences prefs = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences("pci", Context.MODE_PRIVATE);
				Log.d(LOG_TAG, "sw_ver="+prefs.getString("sw_ver",null));
		        Log.d(LOG_TAG, "pci_targettime="+prefs.getLong("pci_targettime",0));
				Log.d(LOG_TAG, "pci_targettime_human="+prefs.getString("pci_targettime_human",null));
				return true;
			} else {
				getApplicationContext();
				ApplicationManager.getInstance().sendMainJob((short) 14, null);
				return false;
			}
		}
		
		@Override
		public boolean startPeriodicCISession() throws RemoteException {
			return PeriodicCI.run(MgmTreeService.this, true);
		}

		// return true if a session is running, false otherwise
        // value of PeriodicCI.getStatus() could be used to identify if periodic checkin is currently working
		@Override
		public boolean isSessionRunning() throws RemoteException {
			// A nonzero PeriodicCI status counts as running; otherwise the flag set through
			// setSessionRunning decides.
			return (PeriodicCI.getStatus() != 0) ? true : bIsSessionRunning;
		}
		
		@Override
		public String getTargetDate() throws RemoteException {
			SharedPreferences prefs = getApplicationContext().createDeviceProtectedStorageContext().getSharedPreferences("pci", Context.MODE_PRIVATE);
			// "[Not defined]" is returned when no target time has been stored.
			return prefs.getString("pci_targettime_human","[Not defined]");
		}

		@Override
		public String[] onGetDeviceInfo() throws RemoteException {
			// Index 0 holds "uuid" and index 1 holds "qdma_ver"; each stays null when its key is
			// absent.
			String strInfo[] = {
					null,	// UUID
					null	// QDMA
			};
			SharedPreferences prefs = ApplicationManager.getContext().createDeviceProtectedStorageContext().getSharedPreferences("pci", Context.MODE_PRIVATE);
			
			strInfo[0] = prefs.getString("uuid", null);
			strInfo[1] = prefs.getString("qdma_ver", null);
			
			return strInfo;
		}
		
	};

}
