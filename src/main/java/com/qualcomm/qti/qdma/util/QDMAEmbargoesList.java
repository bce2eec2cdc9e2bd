/*
 * Decides whether the device's current network lies in an embargoed region, and keeps the embargo
 * list current through a Dropbox download client. A request file placed in client 100's download
 * directory asks for the list. When a download is present, updateEmbargoesUpdateDone copies it
 * into the app's files directory, stamps the time and posts a message to QccNasService's handler.
 * Each regulated-area query rereads that copy, falls back to string resources for any missing or
 * malformed entry, and matches the MCC/MNC map and SID ranges it builds against the network. The
 * result is a bit mask cached in a static field and reused whenever the network cannot be
 * identified.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Range;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.app.QccNasService;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class QDMAEmbargoesList {
   private static final String LOG_TAG = "EmbargoesList";

   /**
    * Fallback key for the request file name when no status file supplies one; makeRequest appends
    * ".0" to it.
    */
   private static final String embargoesDefaultKeyStr = "EmbargoesList.key";
   /**
    * Dropbox client ID under which the request is filed and the download is looked up; it also
    * heads every request file name.
    */
   private static final String embargoesListClientID = "100";
   private static final String embargoesListDir = "Embargoes";
   /**
    * Name of both the downloaded file and its local copy under the Embargoes directory.
    */
   private static final String embargoesListFile = "EmbargoesList";
   /**
    * Substrings searched for in each list-file line; the MCC key is tested first, so a line
    * holding both is read as an MCC line.
    */
   private static final String embargoesMccStr = "EmbargoedMcc";
   private static final String embargoesSidStr = "EmbargoedSID";

   /**
    * Config key whose value is parsed as the update period in milliseconds.
    */
   private static final String EmbargoesPeriodicTime = "EmbargoesPeriodicTime";

   private static final String PREFS_EMBARGOES = "EmbargoesPrefs";
   /**
    * Debug-build override of the period, read from the same device-protected preferences; zero
    * means no override.
    */
   private static final String PREFS_KEY_EMBARGOES_PERIODICTIME =
           "EmbargoesPeriodicTime";
   /**
    * Epoch milliseconds of the last successful list update; zero means none has been recorded yet.
    */
   private static final String PREFS_KEY_EMBARGOES_LAST_PERIODIC_TIME =
           "EmbargoesLastPeriodicT";

   /**
    * Mask bits: bit 0 says the network was identified and bit 1 says it matched the embargo list.
    * So 0 is unknown, 1 is known and clear, and 3 is known and embargoed.
    */
   private static final int DEVICE_IN_REGULATED_REGION_UNKNOWN = 0x0;
   private static final int DEVICE_IN_REGULATED_REGION_KNOWN = 0x1;
   private static final int DEVICE_IN_REGULATED_REGION_AT_EMBARGOED = 0x2;

   /**
    * Last computed mask, shared by all instances because it is static; a check that yields unknown
    * returns this value instead, keeping the previous verdict.
    */
   private static int mDeviceInRegulatedArea = DEVICE_IN_REGULATED_REGION_UNKNOWN;

   private Context mContext;

   /**
    * Static but reassigned by every constructor, so all instances use the manager of the most
    * recently built one.
    */
   private static TelephonyManager mTelephonyMgr = null;

   /**
    * Raw list-file values that passed validation; makeEmbargoList resets both to null on each
    * call, and null makes populateEmbargoesList use the string resources.
    */
   private String sEmbargoedMcc = null;
   private String sEmbargoedSID = null;

   public QDMAEmbargoesList(Context context) {
      mContext = context;
      mTelephonyMgr =
         (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
   }

   /**
    * Rereads the list file on every call so a fresh download takes effect at once, then classifies
    * the network operator reported by TelephonyManager. Both bits must be set for true, and an
    * unknown result falls back to the cached mask, which is 0 and therefore false until a real
    * result has been stored.
    */
   public boolean QDMAEmbargoesIsDeviceInRegulatedArea() {
      boolean regulated = false;
      int isDevInRegulatedArea;

      makeEmbargoList(checkEmbargoesListFile(mContext));
      isDevInRegulatedArea = isDeviceInRegulatedArea();
      // Stores the mask for later unknown results; an unknown result has already been replaced by
      // the cached value, so only a real result changes it.
      if (mDeviceInRegulatedArea != isDevInRegulatedArea) {
         mDeviceInRegulatedArea = isDevInRegulatedArea;
      }

      // Example: mask 3 has bits 0 and 1 set, so regulated is true; mask 1 gives false; mask 0
      // skips the test and stays false.
      if ((isDevInRegulatedArea & DEVICE_IN_REGULATED_REGION_KNOWN) != 0) {
         regulated = (isDevInRegulatedArea & DEVICE_IN_REGULATED_REGION_AT_EMBARGOED) != 0;
      }

      Log.i(LOG_TAG, "EmbargoesIsDeviceInRegulatedArea regulated:" + regulated);

      return regulated;
   }

   /**
    * Same flow as the no-argument form, but classifies the supplied MCC and MNC instead of the
    * operator string; only the GSM phone type is evaluated, so other types yield the cached mask.
    */
   public boolean QDMAEmbargoesIsDeviceInRegulatedArea(int mcc, int mnc) {
      boolean regulated = false;
      int isDevInRegulatedArea;

      StringBuffer logMsg = new StringBuffer("EmbargoesIsDeviceInRegulatedArea, mcc: ");
      logMsg.append(mcc).append(", mnc: ").append(mnc);
      Log.i(LOG_TAG, logMsg.toString());

      makeEmbargoList(checkEmbargoesListFile(mContext));
      isDevInRegulatedArea = isDeviceInRegulatedArea(mcc, mnc);
      if (mDeviceInRegulatedArea != isDevInRegulatedArea) {
         mDeviceInRegulatedArea = isDevInRegulatedArea;
      }

      if ((isDevInRegulatedArea & DEVICE_IN_REGULATED_REGION_KNOWN) != 0) {
         regulated = (isDevInRegulatedArea & DEVICE_IN_REGULATED_REGION_AT_EMBARGOED) != 0;
      }

      Log.i(LOG_TAG, "EmbargoesIsDeviceInRegulatedArea regulated:" + regulated);

      return regulated;
   }

   /**
    * Stores the current time as the last-update stamp in device-protected preferences, which stay
    * readable before the user unlocks the device; commit writes synchronously.
    */
   public static void setLastPeriodicTime() {
      TimeZone t = TimeZone.getDefault(); // get local time zone
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(t);
      long nCurrMiliSec = calendar.getTimeInMillis(); // in millisec

      SharedPreferences preferences = ApplicationManager.getContext()
              .createDeviceProtectedStorageContext()
              .getSharedPreferences(PREFS_EMBARGOES,
                      Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong(PREFS_KEY_EMBARGOES_LAST_PERIODIC_TIME, nCurrMiliSec);
      editor.commit();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a");
      Log.i(LOG_TAG, "setLastPeriodicTime : " + formatter.format(nCurrMiliSec));
   }

   /**
    * Returns true when no stamp exists yet or when stamp plus period lies before now. The period
    * comes from Config and is replaced on userdebug and eng builds by a nonzero preference value.
    */
   public boolean bExceedPeriodicTime() {
      boolean ret = false;
      long lEmbargoesPeriodMillis = 0;
      long lEmbargoesPeriodMillisFromPREFS = 0;

      TimeZone t = TimeZone.getDefault(); // get local time zone
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(t);
      long nCurrMiliSec = calendar.getTimeInMillis(); // msec unit

      SharedPreferences preferences = ApplicationManager.getContext()
              .createDeviceProtectedStorageContext()
              .getSharedPreferences(PREFS_EMBARGOES,
                      Context.MODE_PRIVATE);
      long lastPeriodicTimeMillSec = preferences.getLong(
              PREFS_KEY_EMBARGOES_LAST_PERIODIC_TIME, 0L);

      // A zero stamp forces true; the later test can only set ret to true, never back to false.
      if (lastPeriodicTimeMillSec == 0L) {
         Log.i(LOG_TAG, "bExceedPeriodicTime - first boot");
         ret = true;
      }

      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a");

      // A non-numeric config value leaves the period at zero, so any time after the stamp counts
      // as exceeded.
      try {
         lEmbargoesPeriodMillis = Long.parseLong(
            Config.getInstance().get(EmbargoesPeriodicTime));
      } catch (NumberFormatException e) {
         Log.w(LOG_TAG, "exception happened: " + e.toString());
      }

      // User builds skip this, so the preference override only takes effect on debug build types.
      if (Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng")) {
         lEmbargoesPeriodMillisFromPREFS = preferences.getLong(PREFS_KEY_EMBARGOES_PERIODICTIME, 0L);
         Log.i(LOG_TAG, "lEmbargoesPeriodMillisFromPREFS : " + lEmbargoesPeriodMillisFromPREFS);
      }

      if (lEmbargoesPeriodMillisFromPREFS != 0) {
         lEmbargoesPeriodMillis = lEmbargoesPeriodMillisFromPREFS;
      }

      StringBuffer logMsg = new StringBuffer("lEmbargoesPeriodMillis: ");
      logMsg.append(lEmbargoesPeriodMillis).append("\nLastPeriodicTime: ")
            .append(formatter.format(lastPeriodicTimeMillSec)).append("\nCurrentTime: ")
            .append(formatter.format(nCurrMiliSec)).append("\nlEmbargoesPeriodMillis: ")
            .append(lEmbargoesPeriodMillis);
      Log.i(LOG_TAG, logMsg.toString());

      // Example: stamp 1000, period 500 and now 1600 give 1000 + 500 - 1600 = -100, which is
      // negative, so the period is exceeded. At now 1400 the result is 100 and ret keeps its
      // earlier value.
      long time = lastPeriodicTimeMillSec + lEmbargoesPeriodMillis - nCurrMiliSec;
      if (time < 0) {
         ret = true;
         Log.i(LOG_TAG, "exceed periodic interval");
      }

      return ret;
   }

   /**
    * Only writes a request file through makeRequest; nothing is read or installed here.
    */
   public void updateEmbargoesRequest(Context context) {
      Log.i(LOG_TAG, "updateEmbargoesRequest ");
      makeRequest(context); /* make req file */
   }

   /**
    * The last periodic time is stamped only when a downloaded file was present. The copy is placed
    * where makeEmbargoList reads it, and QccNasService re-checks the network against it at once.
    */
   public static void updateEmbargoesUpdateDone(Context context) {
      Log.i(LOG_TAG, "updateEmbargoesUpdateDone ");

      String QdmaFileDir = ApplicationManager.getContext()
                                             .getFilesDir().getAbsolutePath();
      // The download is looked up under the list file name inside client 100's Dropbox download
      // area.
      File downloadedFile = Dropbox.getInstance()
              .getClientDownloadFile(embargoesListClientID, embargoesListFile);
      File listFile = new File(QdmaFileDir + File.separatorChar + embargoesListDir,
              embargoesListFile);

      if (downloadedFile.exists()) {
         /* we need to confirm successful CP. */
         CommonFileOp.cpReqFile(downloadedFile, listFile);
         /* delete downloaded file */
         downloadedFile.delete();

         // save current time as a last periodic time
         setLastPeriodicTime();
         // Sent only after the copy, delete and stamp steps, so the handler's re-check can read
         // the new list.
         sendDLEmbarogesMsgToHandler(QccNasService.QCC_EMBARGOES_FILE_UPDATE);
      } else {
         Log.d(LOG_TAG, "there is no downloaded file");
      }
   }

   /**
    * Reports whether any entry in client 100's download directory has ".req" in its name; after a
    * hit the loop keeps going only to log the remaining entries. A missing directory or an
    * unreadable listing yields false.
    */
   public boolean existEmbargoesReq(Context context) {
      Log.i(LOG_TAG, "existEmbargoesReq ");
      boolean ret = false;
      File clientDir = Dropbox.getInstance()
              .getClientDownloadDirectory(embargoesListClientID);

      if (!clientDir.exists()) {
         Log.i(LOG_TAG, "not exist dir : "
                 + clientDir.toString().replace("qdma", "qcc"));
         return false;
      }

      File[] files = clientDir.listFiles();
      if (files == null) {
          Log.e(LOG_TAG, "existEmbargoesReq - need to check security policies or permission");
          return false;
      }

      for (File entryFile : files) {
         Log.d(LOG_TAG, "existEmbargoesReq entryFile: "
                 + entryFile.toString().replace("qdma", "qcc"));

         if (entryFile.getName().contains(".req")) {
            Log.d(LOG_TAG, "existEmbargoesReq existed request: "
                    + entryFile.toString().replace("qdma", "qcc"));
            ret = true;
         }
      }

      Log.i(LOG_TAG, "existEmbargoesReq ret: " + ret);
      return ret;
   }

   /**
    * Writes a request named clientID-version-key.req and fills it with key=value lines. Example
    * with no status file: 100-1.0-EmbargoesList.key.0.req. It returns early when any .req entry is
    * already present, so a pending request is not duplicated.
    */
   private void makeRequest(Context context) {
      Log.i(LOG_TAG, "makeRequest");
      String keyString;
      String version;
      int requestType;
      long requestTimer;
      int dropboxConnectionType;
      int dropboxConnectionTimer;
      File clientDir = Dropbox.getInstance()
              .getClientDownloadDirectory(embargoesListClientID);

      // A missing directory makes it call Collector.enable_downloader with the client number
      // before the request check.
      if (!clientDir.exists()) {
         Log.d(LOG_TAG, "create dir : "
                 + clientDir.toString().replace("qdma", "qcc"));
         Collector.enable_downloader(100);
      }

      /* if already exist did request, just return */
      if (existEmbargoesReq(context)) {
         Log.d(LOG_TAG, "request file exist");
         return;
      }

      version = "1.0";

      // Key taken from a status file name in the client directory, if one is present.
      keyString = getKeyValue(context, embargoesListClientID);
      if (keyString == null) {
         keyString = embargoesDefaultKeyStr + ".0";
      }
      Log.d(LOG_TAG, "keyString = " + keyString);

      /* make request file */
      StringBuffer reqFileName = new StringBuffer(embargoesListClientID);
      reqFileName.append("-").append(version).append("-").append(keyString).append(".req");
      Log.d(LOG_TAG, "reqFileName = " + reqFileName);

      File reqFile = Dropbox.getInstance()
              .getClientDownloadFile(embargoesListClientID, reqFileName.toString());

      try {

         // If a file with this exact name exists, nothing is rewritten.
         if (!reqFile.exists()) {
            reqFile.createNewFile();
         } else {
            // Request File already exist,
            // just return to the upper caller.
            return;
         }

         requestType = 0; // 0 : neverEnding, 1: persistant, 2: retry
         requestTimer = 15768000; // 183days -> 6months
         dropboxConnectionType = 2; // 0 : immediately, 1: gsm, 2: wifi
         dropboxConnectionTimer = 360; // 6 hours

         // try-with-resources closes the writer. Any I/O or encoding failure reaches the outer
         // catch, which logs it and does not rethrow.
         try (BufferedWriter bw = new BufferedWriter(
                 new OutputStreamWriter(new FileOutputStream(reqFile), "UTF-8"))) {
            bw.write("clientID=");
            bw.write(embargoesListClientID);
            bw.newLine();
            bw.write("version=");
            bw.write(version);
            bw.newLine();
            bw.write("key=");
            bw.write(keyString);
            bw.newLine();
            bw.write("requestType=");
            bw.write((new Integer(requestType)).toString());
            bw.newLine();
            bw.write("requestTimer=");
            bw.write((new Long(requestTimer)).toString());
            bw.newLine();
            bw.write("connType=");
            bw.write((new Integer(dropboxConnectionType)).toString());
            bw.newLine();
            bw.write("connTimer=");
            bw.write((new Integer(dropboxConnectionTimer)).toString());
            bw.newLine();
         }
      } catch (Exception e) {
         android.util.Log.e(LOG_TAG, e.toString(), e);
      }
   }

   /**
    * Deletes every entry in the client's download directory, so the next existEmbargoesReq call
    * finds no pending request. A null directory or an unreadable listing leaves everything in
    * place.
    */
   private void cleanupReqStatusFiles(String clientID) {
      File embargoCliDir = Dropbox.getInstance().getClientDownloadDirectory(clientID);

      if (embargoCliDir == null) {
         Log.d(LOG_TAG, "cleanupReqStatusFiles : null");
         return;
      }

      File[] files = embargoCliDir.listFiles();
      if (files == null) {
          Log.e(LOG_TAG, "cleanupReqStatusFiles - need to check security policies or permission");
          return;
      }

      if (files.length <= 0) {
         return;
      }

      for (File entryFile : files) {
        entryFile.delete();
      }
   }

   /**
    * Reloads sEmbargoedMcc and sEmbargoedSID from the local list copy. For each key line it takes
    * lineSplit[1], the text between the first = and any second one, validates it and stores it. An
    * invalid value clears the field, and a later line with the same key overrides an earlier one.
    */
   private void makeEmbargoList(boolean listExisted) {
      String[] lineSplit;

      // initialize
      sEmbargoedMcc = null;
      sEmbargoedSID = null;

      if (listExisted) {
         String QdmaFileDir = ApplicationManager.getContext()
                                     .getFilesDir().getAbsolutePath();
         File listFile = new File(
            QdmaFileDir + File.separatorChar + embargoesListDir, embargoesListFile);

         try {
            BufferedReader br = new BufferedReader(new FileReader(listFile));
            String line;

            while ((line = br.readLine()) != null) {
               // Reading stops at the first empty line, so keys written after it are ignored.
               if (line.isEmpty()) {
                  break;
               } else if (((int) line.getBytes()[0]) == 0) {
                  Log.d(LOG_TAG, "embaroges list corrupted, deleting");
                  listFile.delete();
                  cleanupReqStatusFiles(embargoesListClientID);
                  makeRequest(mContext);
                  br.close();
                  return;
                  // No Need to read the embargoes list until we get the update.
               }

               Log.i(LOG_TAG, "line : " + line);

               if (line.contains(embargoesMccStr)) {
                  lineSplit = line.split("=");

                  Log.v(LOG_TAG,"lineSplit.length : " + lineSplit.length);

                  // A line with nothing after =, such as EmbargoedMcc=, splits to length 1 and
                  // leaves the field unchanged.
                  if (lineSplit != null && lineSplit.length > 1) {
                     if (validCountryList(lineSplit[1])) {
                        sEmbargoedMcc = lineSplit[1];
                        Log.d(LOG_TAG, "sEmbargoedMcc : " + sEmbargoedMcc);
                     } else
                        sEmbargoedMcc = null;
                  }
               } else if (line.contains(embargoesSidStr)) {
                  lineSplit = line.split("=");

                  Log.v(LOG_TAG,"lineSplit.length for sid : " + lineSplit.length);

                  if (lineSplit != null && lineSplit.length > 1) {
                     if (validSIDRanges(lineSplit[1])) {
                        sEmbargoedSID = lineSplit[1];
                        Log.d(LOG_TAG,"sEmbargoedSID : " + sEmbargoedSID);
                     } else
                        sEmbargoedSID = null;
                  }
               }
            }
            br.close();
         } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
         }

      } else {
         Log.d(LOG_TAG, "there is no embargoes list file");
      }
   }

   /**
    * Returns true only when the Embargoes directory already existed and holds the list file; a
    * missing directory is created and false is returned.
    */
   private boolean checkEmbargoesListFile(Context context) {
      Log.d(LOG_TAG, "checkEmbargoesListFile ");
      boolean ret = false;
      String QdmaFileDir = ApplicationManager.getContext()
                                     .getFilesDir().getAbsolutePath();
      File EmbarlocalPathDir =
         new File(QdmaFileDir + File.separatorChar + embargoesListDir);

      if (!EmbarlocalPathDir.exists()) {
         Log.i(LOG_TAG, "there is no embargoes dir - mkdir ");
         EmbarlocalPathDir.mkdir();
      } else {
         File listFile = new File(EmbarlocalPathDir, embargoesListFile);
         if (listFile.exists()) {
            Log.i(LOG_TAG, "embargoes list exist ");
            ret = true;
         }
      }
      return ret;
   }

   /**
    * Scans the client directory for a status file, whose name ends in a digits-only dash segment,
    * and returns its third dash segment as the key. Example: 100-1.0-abc-7 splits into 100, 1.0,
    * abc and 7, giving abc. With several matches the last one in listing order wins; no match, or
    * a null or unreadable directory, returns null.
    */
   private static String getKeyValue(Context context, String clientid) {
      String keyValue = null;
      File statusFile;
      File embargoCliDir = Dropbox.getInstance().getClientDownloadDirectory(clientid);

      if (embargoCliDir == null) {
         Log.i(LOG_TAG, "getKeyValue : null");
         return keyValue;
      }

      File[] files = embargoCliDir.listFiles();
      if (files == null) {
          Log.e(LOG_TAG, "getKeyValue - need to check security policies or permission");
          return keyValue;
      }

      for (File entryFile : files) {
         statusFile = entryFile;
         String[] params = statusFile.getName().split("-");
         /* statusfile name filter */
         if (TextUtils.isDigitsOnly(params[params.length-1])) {
            keyValue = params[2];

            Log.i(LOG_TAG, "found statusFile : " + statusFile.getName()
               + " / key : " + keyValue);
         }
      }

      return keyValue;
   }

   /**
    * Fills both collections, taking each source from the list file when its field is set and
    * otherwise from the matching string resource.
    */
   private void populateEmbargoesList(
      HashMap<Integer, HashSet<Integer>> mapMccMnc, ArrayList<Range<Integer>> sidRangeList) {

      if (sEmbargoedMcc != null) {
         populateCountryList(mapMccMnc, sEmbargoedMcc);
      } else {
         populateCountryList(mapMccMnc, mContext.getString(R.string.EmbargoedMcc));
         Log.v(LOG_TAG, "Embargoed MCC - read from res");
      }

      if (sEmbargoedSID != null) {
         populateSIDRanges(sidRangeList, sEmbargoedSID);
      } else {
         populateSIDRanges(sidRangeList, mContext.getString(R.string.EmbargoedSID));
         Log.v(LOG_TAG, "Embargoed SID - read from res");
      }

   }

   /**
    * Parses entries separated by ~, each an MCC optionally followed by [mnc,mnc,...]. An MCC
    * without brackets maps to null, which the lookup treats as every MNC embargoed. Example:
    * ~123~456[1,22] yields 123→null and 456→{1,22}, and the empty piece before the leading ~ is
    * skipped. A malformed entry is logged and skipped without affecting the others, and a repeated
    * MCC overwrites the earlier one.
    */
   private void populateCountryList(
      HashMap<Integer, HashSet<Integer>> mapMccMnc, String configMccList) {
      try {
         String[] mccList = configMccList.split("~");

         for (String mccStr : mccList) {
            try {
               if (mccStr.trim().contains("[")) {
                  String[] mccMncsCombo = mccStr.split("\\[");
                  String mncSingleString = mccMncsCombo[1].trim();
                  // Drops the last character, the closing ], before splitting the MNCs on commas.
                  String[] mncs =
                     mncSingleString.substring(0, mncSingleString.length() - 1).split(",");
                  HashSet<Integer> mnc_list = new HashSet<Integer>(mncs.length);

                  for (String mncStr : mncs) {
                     mnc_list.add(Integer.parseInt(mncStr.trim()));
                  }

                  mapMccMnc.put(Integer.parseInt(mccMncsCombo[0].trim()), mnc_list);
               } else {
                  if (!mccStr.trim().equals("")) {
                     mapMccMnc.put(Integer.parseInt(mccStr.trim()), null);
                  }
               }

            } catch (NullPointerException npe) {
               Log.e(LOG_TAG, " Error in reading MCC" + mccStr +":"+ npe.toString());
            } catch (PatternSyntaxException pse) {
               Log.e(LOG_TAG, " Error in spliting MCC String" + mccStr + ":" + pse.toString());
            } catch (IndexOutOfBoundsException ioobe) {
               Log.e(LOG_TAG, " Error in reading MNC for MCC " + mccStr + ":" + ioobe.toString());
            } catch (NumberFormatException nfe) {
               Log.e(LOG_TAG, " Error in reading MCC" + mccStr + ":" + nfe.toString());
            }
         }
      } catch (PatternSyntaxException pse) {
         Log.e(LOG_TAG, " Error in reading configurations:" + pse.toString());
      }
   }

   /**
    * Parses a run of [low,high] pairs into ranges whose ends are both included. Example:
    * [10,20][30,40] splits on [ into an empty piece, 10,20] and 30,40]; each non-empty piece loses
    * its final ] and becomes a Range. Malformed pieces are logged and skipped.
    */
   private void populateSIDRanges(ArrayList<Range<Integer>> sidRangeList, String configSidRangeList) {
      try {

         String[] sidRanges = configSidRangeList.trim().split("\\[");

         for (String sidRangeStr : sidRanges) {
            try {
               String sidRangeStr_t = sidRangeStr.trim();
               if (true != sidRangeStr_t.equals("")) {
                  String[] sidRange = sidRangeStr_t.substring(0, sidRangeStr_t.length()-1).split(",");
                  Range<Integer> range = new Range<>(Integer.parseInt(sidRange[0].trim()),
                                                   Integer.parseInt(sidRange[1].trim()));
                  sidRangeList.add(range);
               }
            } catch (PatternSyntaxException pse) {
               Log.e(LOG_TAG, " Error in spliting SID range" + sidRangeStr + ":" + pse.toString());
            } catch (IndexOutOfBoundsException ioobe) {
               Log.e(LOG_TAG, " Error in reading SID range " + sidRangeStr + ":" + ioobe.toString());
            } catch (NumberFormatException nfe) {
               Log.e(LOG_TAG, " Error in reading SID range" + sidRangeStr + ":" + nfe.toString());
            }
         }

      } catch (PatternSyntaxException pse) {
         Log.e(LOG_TAG, " Error in reading configurations:" + pse.toString());
      }

   }

   /**
    * Accepts only a trimmed value made of ~MCC entries, each with an optional bracketed,
    * comma-separated MNC list, digits only and no inner spaces. Example: ~123~456[1,22] passes,
    * while 123~456 fails because it does not start with ~.
    */
   private boolean validCountryList(String configMccList) {
      boolean ret = false;
      Log.d(LOG_TAG, "validCountryList - configMccList: " + configMccList.trim());

      Pattern p = Pattern.compile("^(\\~[0-9]+(\\[[0-9]+(,[0-9]+)*\\])?)+(\\~[0-9]+(\\[[0-9]+(,[0-9]+)*\\])?)*$");
      Matcher match = p.matcher(configMccList.trim());

      ret = match.find();

      Log.i(LOG_TAG, "match.find / ret: " + ret);

      return ret;
   }

   /**
    * Checks the trimmed value against a pattern of bracketed number pairs such as [10,20][30,40];
    * a false result makes makeEmbargoList clear sEmbargoedSID.
    */
   private boolean validSIDRanges(String configSidRangeList) {
      boolean ret = false;
      Log.d(LOG_TAG, "validSIDRanges - configMccList: " + configSidRangeList.trim());

      Pattern p = Pattern.compile("^\\[[0-9]+(,[0-9]+)\\]+(\\[[0-9]+(,[0-9]+)\\])*$");
      Matcher match = p.matcher(configSidRangeList.trim());

      ret = match.find();

      Log.d(LOG_TAG, "match.find / ret: " + ret);

      return ret;
   }

   /**
    * Builds the embargo collections afresh and classifies the current network. For GSM the
    * operator string is split into MCC and MNC; a listed MCC whose MNC set is null or contains the
    * MNC sets the embargoed bit. A zero MCC or SID, or any other phone type, leaves the mask
    * unknown, so the cached state is returned.
    */
   private int isDeviceInRegulatedArea() {
      int iMcc = 0;
      int iMnc = 0;
      int iSid = 0;

      int deviceInRegulatedArea = DEVICE_IN_REGULATED_REGION_UNKNOWN;
      int phoneType = mTelephonyMgr.getPhoneType();
      Log.v(LOG_TAG, "Before computing is current n/w state regulated area:  "
            + mDeviceInRegulatedArea);
      Log.v(LOG_TAG, "isDeviceInRegulatedArea phoneType:  " + phoneType);

      HashMap<Integer, HashSet<Integer>> embargoedCountryList =
         new HashMap<Integer, HashSet<Integer>>();
      ArrayList<Range<Integer>> embargoedSIDRanges;

      embargoedSIDRanges = new ArrayList<>();
      populateEmbargoesList(embargoedCountryList, embargoedSIDRanges);


      switch(phoneType) {
      case TelephonyManager.PHONE_TYPE_CDMA:
         if ( iSid == 0 ) {
            Log.d(LOG_TAG, "isDeviceInRegulatedArea: Sid is zero");
            break;
         }
         deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_KNOWN;
         for (Range<Integer> sidRange : embargoedSIDRanges) {
             if (sidRange.contains(iSid))
             {
                 deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_AT_EMBARGOED;
                 break;
             }
         }
         break;

      case TelephonyManager.PHONE_TYPE_GSM:
         String strNetworkOperator = mTelephonyMgr.getNetworkOperator();

         if (strNetworkOperator != null && !strNetworkOperator.isEmpty()) {
            // Example: operator 123456 (six digits) gives MCC 123 and MNC 456, and 12345 (five
            // digits) gives MCC 123 and MNC 45. Any other length yields zero for both, so the
            // network counts as unknown.
            iMcc = getMcc(Integer.parseInt(strNetworkOperator),
               strNetworkOperator.length());
            iMnc = getMnc(Integer.parseInt(strNetworkOperator),
               strNetworkOperator.length());
         }
         if ( iMcc == 0 ) {
            Log.v(LOG_TAG, "isDeviceInRegulatedArea: MCC is zero");
            break;
         }

         // The network is now identified, so bit 0 is set whether or not it turns out to be
         // embargoed.
         deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_KNOWN;
         if (embargoedCountryList.containsKey(iMcc)) {
            HashSet<Integer> mncs = embargoedCountryList.get(iMcc);

            if (mncs == null || mncs.contains(iMnc)) {
               deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_AT_EMBARGOED;
            }
         }

         break;

      default:
         break;
      }


      Log.v(LOG_TAG, "After computing is n/w state in regulated area?, "
            + deviceInRegulatedArea);

      // An unidentified network keeps the previous verdict rather than being reported as clear.
      if ( deviceInRegulatedArea == DEVICE_IN_REGULATED_REGION_UNKNOWN ) {
         Log.v(LOG_TAG, "isDeviceInRegulatedArea: unknown - keeping previous state");
         deviceInRegulatedArea = mDeviceInRegulatedArea;
      }

      return deviceInRegulatedArea;
   }

   /**
    * Same classification as the no-argument form, using the caller's MCC and MNC; only the GSM
    * phone type is handled, so any other type returns the cached mask.
    */
   private int isDeviceInRegulatedArea(int mcc, int mnc) {
      int deviceInRegulatedArea = DEVICE_IN_REGULATED_REGION_UNKNOWN;
      int phoneType = mTelephonyMgr.getPhoneType();
      Log.v(LOG_TAG, "Before computing is current n/w state regulated area:  "
            + mDeviceInRegulatedArea);
      Log.v(LOG_TAG, "isDeviceInRegulatedArea phoneType:  " + phoneType);

      HashMap<Integer, HashSet<Integer>> embargoedCountryList =
         new HashMap<Integer, HashSet<Integer>>();
      ArrayList<Range<Integer>> embargoedSIDRanges;

      embargoedSIDRanges = new ArrayList<>();
      populateEmbargoesList(embargoedCountryList, embargoedSIDRanges);

      switch(phoneType) {
      case TelephonyManager.PHONE_TYPE_GSM:
         if ( mcc == 0 ) {
            Log.v(LOG_TAG, "isDeviceInRegulatedArea: MCC is zero");
            break;
         }

         deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_KNOWN;
         if (embargoedCountryList.containsKey(mcc)) {
            HashSet<Integer> mncs = embargoedCountryList.get(mcc);

            if (mncs == null || mncs.contains(mnc)) {
               deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_AT_EMBARGOED;
            }
         }

         break;

      default:
         break;
      }


      Log.v(LOG_TAG, "After computing is n/w state in regulated area?, "
            + deviceInRegulatedArea);

      if ( deviceInRegulatedArea == DEVICE_IN_REGULATED_REGION_UNKNOWN ) {
         Log.v(LOG_TAG, "isDeviceInRegulatedArea: unknown - keeping previous state");
         deviceInRegulatedArea = mDeviceInRegulatedArea;
      }

      return deviceInRegulatedArea;
   }

   /**
    * Takes the MNC from the low digits of the numeric operator code: three for a six-digit code
    * and two for a five-digit one; any other length yields 0. The digit count comes from the
    * string, so an MNC written 045 in 123045 still comes out as 45.
    */
   private static int getMnc(int mncmccCombo, int digits) {
      int mnc = 0;
      if (digits == 6) {
         mnc = mncmccCombo % 1000;
      }
      else if (digits == 5) {
         mnc = mncmccCombo % 100;
      }
      Log.d(LOG_TAG, "getMnc() - " + mnc);
      return mnc;
   }

   /**
    * Takes the MCC as the leading three digits by dividing off the MNC digits; a length other than
    * five or six yields 0, which the callers treat as unknown.
    */
   private static int getMcc(int mncmccCombo, int digits) {
      int mcc = 0;
      if (digits == 6) {
         mcc = mncmccCombo / 1000;
      }
      else if (digits == 5) {
         mcc = mncmccCombo /100;
      }
      Log.d(LOG_TAG, "getMcc() - " + mcc);
      return mcc;
   }

   /**
    * Message.obtain takes a pooled message, and the status travels as both what and arg1. If
    * QccNasService returns no handler, the message is dropped after an error log.
    */
   private static void sendDLEmbarogesMsgToHandler(int status) {
      Message msg = Message.obtain();
      msg.what = status;
      Handler hd1 = QccNasService.getQccNasServiceHandler();
      msg.arg1 = status;
      if (hd1 != null) {
         hd1.sendMessage(msg);
      } else {
         Log.e(LOG_TAG, "sendDLEmbarogesMsgToHandler failed.. never displayed this error ");
      }
   }
}
