package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * All state is static and shared. Every stored entry lives in one in-memory Vector of DBObject,
 * and that Vector is written as a single serialized file in the app's files directory. Every
 * change rewrites the whole file.
 */
public class PersistentStore
{
	private static final String LOG_TAG = "PersistentStore";
	private static FileInputStream dbFileIS = null;
	private static FileOutputStream dbFileOS = null;
	private static String dbFile = "ApplicationDataBase.db";
	private static String dbFileDirectory = null;
	private static ObjectOutputStream objectOutputStream = null;
	private static ObjectInputStream objectInputStream = null;
	private static Vector<DBObject> dbObjectVector = null;
	private static boolean isPersistentStoreOpen = false;
	
	/**
	 * Removes the database file
	 */
	public static void removeDataBase()
	{
		dbFileDirectory = 
		       ApplicationManager.getContext().getFilesDir().getAbsolutePath();

		File dbFileConnection = new File(dbFileDirectory + 
				File.separatorChar + dbFile);
		
		// The result of delete is ignored, so a file that does not exist is not an error.
		dbFileConnection.delete();
	}
	
	/**
	 * Opens the database file
	 * 
	 * @throws ApplicationException for any internal operation errors
	 */
	public static void openDataBase() throws ApplicationException
	{
		// Opening again does nothing. The Vector loaded by the first open stays in memory until
		// closeDataBase runs.
		if(isPersistentStoreOpen == true)
			return;
		
		dbFileDirectory = 
		       ApplicationManager.getContext().getFilesDir().getAbsolutePath();

		File dbFileConnection = new File(dbFileDirectory +
				   File.separatorChar + dbFile);

		try
		{
			/*
			 * Load the stored objects if the database file exists
			 */
			if(dbFileConnection.exists() == true)
			{
				Log.v(LOG_TAG, "openDataBase : (dbFileConnection.exists()");

				dbFileIS = new FileInputStream(dbFileConnection);	

				// Any failure while reading or casting goes to the catch block, which deletes the
				// file, so every stored entry is lost and error 208 is thrown.
				if(dbFileConnection.length() > 0)
				{
					objectInputStream = new ObjectInputStream(dbFileIS);
					dbObjectVector = (Vector<DBObject>)objectInputStream.readObject();
				}
				else
				{
					dbObjectVector = new Vector<DBObject>();
				}

				dbFileIS.close();
				dbFileIS = null;

				if(objectInputStream != null)
					objectInputStream.close();
				objectInputStream = null;
			}
			else
			{
				Log.v(LOG_TAG, "openDataBase : (dbFileConnection.exists() is false");

				dbObjectVector = new Vector<DBObject>();
			}
		}
		catch(Exception exception)
		{
			Log.e(LOG_TAG, "openDataBase : " + exception.toString());

			try
			{
				if(dbFileIS != null)
					dbFileIS.close();
			}
			catch(Exception closeException)
			{
				Log.e(LOG_TAG, "openDataBase : " + closeException.toString());
			}
			dbFileIS = null;
			objectInputStream = null;

			// The open flag is still false at this point, so closeDataBase returns at once and
			// nothing is committed. Only the file removal has an effect.
			closeDataBase();	
			removeDataBase();
			throw new ApplicationException("openDataBase", 208);
		}

		isPersistentStoreOpen = true;
	}

	/**
	 * Closes the database object
	 * 
	 * @throws ApplicationException for any internal operation errors
	 */
	public static void closeDataBase() throws ApplicationException
	{
		if(isPersistentStoreOpen == false)
			return;

		try
		{
			// Closing writes the in-memory Vector to the file once more before the stream fields
			// are cleared.
			commit();
			
			if(dbFileOS != null)
				dbFileOS.close();
			dbFileOS = null;

			if(dbFileIS != null)
				dbFileIS.close();
			dbFileIS = null;

			if(objectOutputStream != null)
				objectOutputStream.close();
			objectOutputStream = null;
			
			if(objectInputStream != null)
				objectInputStream.close();
			objectInputStream = null;
		}
		catch(Exception exception)
		{
			Log.e(LOG_TAG, exception.toString());
			// The flag below is not reached, so the store stays marked open and the next call
			// keeps using the in-memory Vector.
			removeDataBase();
			throw new ApplicationException("openDataBase", 209);
		}

		isPersistentStoreOpen = false;
	}

	/**
	 * Writes the stored object vector to the dbfile
	 * 
	 * @throws ApplicationException for any internal operation errors
	 */
	private static synchronized void commit() throws ApplicationException
	{
		// FileOutputStream truncates the file before writeObject runs. A failure during the write
		// therefore leaves a partial file, and the next open discards it as unreadable.
		try
		{
			dbFileOS = new FileOutputStream(dbFileDirectory +
				   File.separatorChar + dbFile);
			
			objectOutputStream = new ObjectOutputStream(dbFileOS);
			
			objectOutputStream.writeObject(dbObjectVector);
			objectOutputStream.flush();

			objectOutputStream.close();
			objectOutputStream = null;
			
			dbFileOS.close();
			dbFileOS = null;
		}
		catch(Exception exception)
		{
			Log.e(LOG_TAG, "commit exception. " + exception.toString());
			try
			{
				if(dbFileOS != null)
					dbFileOS.close();
			}
			catch(Exception closeException)
			{
				Log.e(LOG_TAG, "commit exception. " + closeException.toString());
			}
			dbFileOS = null;
			objectOutputStream = null;
			throw new ApplicationException("commit exception.", 207);
		}
	}
	
	/**
	 * Writes the given "serilizableObject" object to the dbfile so that 
	 * it can be retrieved using the "SerialVersionUID"
	 * 
	 * @param SerialVersionUID - Serial Version UID to the given 
	 *                           "serilizableObject" which has to be stored
	 * @param serilizableObject - Object that has to be saved to the DB
	 * @throws ApplicationException for any internal operation errors
	 */
	public static void add(long SerialVersionUID, 
			               Object serilizableObject) throws ApplicationException
	{
		// Only the outer object is checked for Serializable. A non-serializable member fails
		// later, in commit.
		if((serilizableObject == null) || 
		   ((serilizableObject instanceof Serializable) == false))
		{
			Log.e(LOG_TAG, "add : Invalid parameters.");
			throw new ApplicationException("Invalid parameters.", 201);
		}

		if(isPersistentStoreOpen == false)
		{
			// Every public operation opens the store lazily, so callers never need to call
			// openDataBase first.
			openDataBase();
		}
	
		DBObject dbObject = null;
		int size = dbObjectVector.size();
		// The first entry with this UID is dropped, and the new entry is appended at the end.
		// Because add always removes before appending, each UID appears at most once.
		for(int index = 0; index < size; ++index)
		{
			dbObject = dbObjectVector.get(index);
			if(dbObject.getObjectUID() == SerialVersionUID)
			{
				dbObjectVector.remove(index);
				break;
			}
		}
		
		DBObject saveDBObject = new DBObject();
		
		try 
		{
			saveDBObject.initDBObject(SerialVersionUID, serilizableObject);
			
			dbObjectVector.add(saveDBObject);
			
			// The old entry has already left the Vector. If commit fails, memory and file differ
			// until the next successful commit, and the 207 error is reported as 216.
			commit();
		}
		catch(Exception exception)
		{
			Log.e(LOG_TAG, "add exception. " + exception.toString());
			throw new ApplicationException("commit exception.", 216);
		}
	}
	
	/**
	 * Gets the replaces the given "serilizableObject" object associated
	 * with "SerialVersionUID" from the dbfile
	 * 
	 * @param SerialVersionUID - Serial Version UID associated to the Object
	 * @param serilizableObject - associated with "SerialVersionUID" 
	 *                            from persistent database
	 * @throws ApplicationException for any internal operation errors
	 */
	public static void replace(long SerialVersionUID, 
			                   Object serilizableObject) throws ApplicationException
	{
		if((serilizableObject == null) || 
		   ((serilizableObject instanceof Serializable) == false))
		{
			Log.e(LOG_TAG, "add : Invalid parameters.");
			throw new ApplicationException("Invalid parameters.", 201);
		}

		try
		{
			if(isPersistentStoreOpen == false)
			{
				openDataBase();
			}
		
			DBObject dbObject = null;
			int size = dbObjectVector.size();
			// If no entry has this UID, nothing is changed or written and no error is raised. Use
			// add to create an entry.
			for(int index = 0; index < size; ++index)
			{
				dbObject = dbObjectVector.get(index);
				if(dbObject.getObjectUID() == SerialVersionUID)
				{
					DBObject saveDBObject = new DBObject();
					
					saveDBObject.initDBObject(SerialVersionUID, serilizableObject);
					
					// Unlike add, the entry keeps its position in the Vector.
					dbObjectVector.setElementAt(saveDBObject, index);

					commit();
					break;
				}
			}
		}
		catch(Exception exception)
		{
			Log.e(LOG_TAG, "replace exception. " + exception.toString());
			throw new ApplicationException("commit exception.", 213);
		}
	}
	
	/**
	 * Gets the removes the given "serilizableObject" object associated
	 * with "SerialVersionUID" from the dbfile
	 * 
	 * @param SerialVersionUID - Serial Version UID associated to the Object
	 *                           which has to be removed from persistent database
	 * @throws ApplicationException for any internal operation errors
	 */
	public static void remove(long SerialVersionUID) throws ApplicationException 
	{
		try
		{
			if(isPersistentStoreOpen == false)
			{
				openDataBase();
			}
		
			DBObject dbObject = null;
			int size = dbObjectVector.size();
			for(int index = 0; index < size; ++index)
			{
				dbObject = dbObjectVector.get(index);
				if(dbObject.getObjectUID() == SerialVersionUID)
				{
					// If no entry matches, nothing is removed and the file is not rewritten.
					dbObjectVector.remove(index);

					commit();
					break;
				}
			}
		}
		catch(Exception exception)
		{
			Log.e(LOG_TAG, "remove exception. " + exception.toString());
			throw new ApplicationException("commit exception.", 214);
		}
	}

	/**
	 * Gets the object associated with the "SerialVersionUID" 
	 * from the dbfile
	 * 
	 * @param SerialVersionUID - Serial Version UID associated to the Object
	 *                           which has to be retrieved from persistent 
	 *                           database
	 * @throws ApplicationException for any internal operation errors
	 */
	public static Object get(long SerialVersionUID) throws ApplicationException 
	{
		try
		{
			if(isPersistentStoreOpen == false)
			{
				openDataBase();
			}
		
			DBObject dbObject = null;
			int size = dbObjectVector.size();
			for(int index = 0; index < size; ++index)
			{
				dbObject = dbObjectVector.get(index);
				if(dbObject.getObjectUID() == SerialVersionUID)
				{
					return dbObject.getObject();
				}
			}
		}
		catch(Exception exception)
		{
			Log.e(LOG_TAG, "remove exception. " + exception.toString());
			throw new ApplicationException("commit exception.", 215);
		}
		
		// A UID with no entry returns null. A stored value of null cannot occur, because add
		// rejects null.
		return null;
	}
}
