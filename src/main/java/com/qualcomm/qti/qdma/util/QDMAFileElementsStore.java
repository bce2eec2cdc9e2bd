package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.constants.QDMAFileTransferContants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two maps in PersistentStore, one for downloads and one for uploads, each under its own
 * fixed UID. Each map takes a client id to an inner map that holds that same client id mapped to
 * its timestamp.
 */
public class QDMAFileElementsStore
{

	private static final String LOG_TAG ="FileElementsStore";

	public static QDMAFileElementsStore getmInstance() {
		return mInstance;
	}

	private static QDMAFileElementsStore mInstance = new QDMAFileElementsStore();
	
	/**
	 * Any type other than downloadType, not just uploadType, selects the upload entry.
	 */
	public static final int downloadType = 0;
	public static final int uploadType = 1;
	/**
	 * Store the latest timestemp data in App database
	 */
	@SuppressWarnings("unchecked")
	public void storeTSData(String clientid, String timestamp, int type) throws IOException
	{
		StringBuffer logMsg = new StringBuffer("storeTSData");
		logMsg.append(" clientid: ").append(clientid).append(", timestamp:").
		append(timestamp).append(", type:").append(type);
		Log.i(LOG_TAG, logMsg.toString());
		boolean storeNewTS = false; 
		Map<String,String> tsExistStore = null;
		// A read failure comes back as null here, so a fresh map is started, and the write below
		// then replaces whatever was stored under that UID.
		Map<String,Object> storeData = (Map<String,Object>)persistGetLastTSData(type);
		if (null == storeData)
			storeData = new HashMap<String,Object>();
		if (storeData.containsKey(clientid))
		{
			tsExistStore = (Map<String,String>)storeData.get(clientid);
		}
		else
		{
			tsExistStore = new HashMap<String,String>();
			storeData.put(clientid, tsExistStore);
			storeNewTS = true; 
		}
		tsExistStore.put(clientid, timestamp);
		// A new client id is written with add and a known one with replace. Replace is a no-op
		// when no entry exists, and add overwrites an existing one. Failures are only logged,
		// never thrown.
		if (storeNewTS)
		{
			persistAddLastTSData(storeData, type);
		}
		else
		{
			persistReplaceLastTSData(storeData, type);
		}
	}

	/**
	 * @return the latest timestemp data from Persistance database
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public String getTSData(String clientid, int type) throws IOException
	{
		StringBuffer logMsg = new StringBuffer("getTSData");
		logMsg.append(" clientid: ").append(clientid).append(", type:").append(type);
		Log.i(LOG_TAG, logMsg.toString());
		
		Map<String,Object> storeData = 
				(Map<String,Object>)persistGetLastTSData(type);
		if (null == storeData)
			return null;
		if (storeData.containsKey(clientid))
		{
			Map<String,String> tsdata = 
					(Map<String,String>)storeData.get(clientid);
			// storeTSData always puts the client id into its own inner map, so for data written
			// here this lookup finds a value.
			String ret = tsdata.get(clientid).toString();
			Log.i(LOG_TAG, "getTSData ret : " + ret);
			return ret;
		}
		return null;
	}
	
	
	/***
	 * Add the last response data to the Persistent database
	 * @param addObj
	 * @return true if data is added else false
	 */
	private boolean persistAddLastTSData(Object addObj, int type)
	{
		boolean ret ;
		try 
		{
			if (type != downloadType)
				PersistentStore.add(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID, addObj);
			else
				PersistentStore.add(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID, addObj);
			ret = true;
		} 
		catch (ApplicationException e)
		{
			Log.e(LOG_TAG, e.toString());
			ret = false;
		}
		return ret;
	}

	/***
	 * Replace the last response data to the Persistent database
	 * @param addObj
	 * @return true if data is replaced else false
	 */
	private boolean persistReplaceLastTSData(Object addObj, int type)
	{
		boolean ret ;
		try 
		{
			if (type != downloadType)
				PersistentStore.replace(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID, addObj);
			else
				PersistentStore.replace(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID, addObj);
			ret = true;
		}
		catch (ApplicationException e) 
		{
			Log.e(LOG_TAG, e.toString());
			ret = false;
		}
		return ret;
	}

	/***
	 * Remove the last response data from the Persistent database
	 * @return true if data is removed else false
	 */
	@SuppressWarnings("unused")
	private boolean persistRemoveLastTSData(int type)
	{
		boolean ret ;
		try 
		{
			if (type != downloadType)
				PersistentStore.remove(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID);
			else
				PersistentStore.remove(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID);
			ret = true;
		} 
		catch (ApplicationException e)
		{
			Log.e(LOG_TAG, e.toString());
			ret = false;
		}
		return ret;
	}

	/***
	 * Get the last response data from the Persistent database
	 * @return the object successsfully fetched else null
	 */
	private Object persistGetLastTSData(int type)
	{
		// Returns null both when nothing is stored and when the read fails, so callers cannot tell
		// the two apart.
		Object getResponseObj = null;
		try 
		{
			if (type != downloadType)
				getResponseObj = PersistentStore.get(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID);
			else
				getResponseObj = PersistentStore.get(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID);
		} 
		catch (ApplicationException e) 
		{
			Log.e(LOG_TAG, e.toString());
		}
		return getResponseObj;
	}
}
