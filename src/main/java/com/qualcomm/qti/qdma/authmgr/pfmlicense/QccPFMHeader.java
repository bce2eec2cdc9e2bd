/*
 * Parses a license header JSON into a shared singleton holding expirations, feature IDs, names,
 * serial and ID. It also derives IDs and keys with FNV-1a style hashes and turns the hex tail of
 * an expiry string into milliseconds. readJsonStream() fills the fields that the getters return.
 * Fields keep their values from earlier parses until a later parse overwrites them. The hash
 * methods are independent of the parsed state, while getExpiryDate("expiryTest") reads the parsed
 * expirations.
 */
package com.qualcomm.qti.qdma.authmgr.pfmlicense;

import android.util.JsonReader;
import android.util.JsonToken;

import com.qualcomm.qti.innodme.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class QccPFMHeader {
    private static final String LOG_TAG = "pfmHeader";

    private final String TAG_LICENSE_EXPIRATION = "licenseExpiration";
    private final String TAG_LICENSE_FEATURESIDS = "licenseFeaturesIds";
    private final String TAG_LICENSE_NAME = "licenseeName";
    private final String TAG_LICENSE_ISSUER = "issuer";
    private final String TAG_LICENSE_SERIAL = "licenseSerial";
    private final String TAG_LICENSE_SERIAL_NUMBER = "serialNumber";
    private final String TAG_LICENSE_ID = "licenseId";

    /* number of trailing hex digits holding the expiry time in seconds */
    private final int EXPIRY_RANGE = 8;

    /**
     * BigInteger forms of the standard 64-bit FNV offset basis and prime, plus 2^64 for the
     * wraparound, used by generate64HashKey_BI.
     */
    private static final BigInteger FNV1_64_BASIS_BI = new BigInteger("14695981039346656037");
    private static final BigInteger FNV1_64_PRIME_BI = new BigInteger("1099511628211");
    private static final BigInteger MOD64_BI = new BigInteger("2").pow(64);

    /**
     * Eagerly created shared instance. The constructor is public, so separate instances with their
     * own state are still possible.
     */
    private static QccPFMHeader mInstance = new QccPFMHeader();
    private ArrayList<Long> expirations;
    private ArrayList<String> featuresIds;
    String licenseName = "";
    String licenseIssuer = "";
    String serialNum = "";
    String licenseId;

    public QccPFMHeader(){ }

    public static QccPFMHeader getInstance(){
        return mInstance;
    }

    public ArrayList<Long> getExpirations(){
        // When nothing was parsed, this returns a single 0 entry instead of null and keeps it as
        // the list.
        if(expirations == null) {
            expirations = new ArrayList<Long>(Arrays.asList(0L));
        }
        Log.d(LOG_TAG, "getExpirations: "+expirations);
        return expirations;
    }

    public ArrayList<String> getFeaturesIds(){
        if(featuresIds == null) {
            featuresIds = new ArrayList<String>(Arrays.asList(""));
        }
        Log.d(LOG_TAG, "getFeaturesIds: "+featuresIds);
        return featuresIds;
    }

    public String getLicenseName(){
        Log.d(LOG_TAG, "getLNName: "+licenseName);
        return licenseName;
    }

    public String getLicenseIssuer(){
        Log.d(LOG_TAG, "getLNIssuer: "+licenseIssuer);
        return licenseIssuer;
    }

    public String getSerialNum(){
        Log.d(LOG_TAG, "getSerialNum: "+serialNum);
        return serialNum;
    }

    public String getLicenseId(){
        Log.d(LOG_TAG, "getLN: "+licenseId);
        return licenseId;
    }

    /**
     * Decodes the stream as UTF-8 and parses one top-level object. Any exception while parsing or
     * closing gives false. Fields assigned before the failure keep their new values.
     */
    public boolean readJsonStream(InputStream in){
        boolean retValue = true;
        InputStreamReader inputStream = new InputStreamReader(in, StandardCharsets.UTF_8);
        JsonReader reader = null;
        Log.d(LOG_TAG, "readJsonStream");
        try
        {
            reader = new JsonReader(inputStream);
            readJsonObject(reader);
        } catch (Exception e){
            Log.d(LOG_TAG, "Exception to parse: " + e.toString());
            retValue = false;
        } finally {
            if(reader != null) {
                try {
                        reader.close();
                } catch (IOException e) {
                        Log.d(LOG_TAG, "Exception to reader.close: " + e.toString());
                        retValue = false;
                }
            }
        }
        return retValue;
    }

    private void readJsonObject(JsonReader reader) throws IOException {
        String tagname;
        Log.d(LOG_TAG, "readJsonObject");
        reader.beginObject();
        while (reader.hasNext()) {
            tagname = reader.nextName();
            Log.d(LOG_TAG, "tagname: " + tagname);
            // A JSON null for either list tag fails this test, matches no later tag and is
            // skipped, so the previous list is kept.
            if(TAG_LICENSE_EXPIRATION.equals(tagname) && reader.peek() != JsonToken.NULL) {
                expirations = readJsonLongArray(reader);
            } else if(TAG_LICENSE_FEATURESIDS.equals(tagname) && reader.peek() != JsonToken.NULL) {
                featuresIds = readJsonIntegerArray(reader);
            } else if(TAG_LICENSE_NAME.equals(tagname)) {
                // A non-string value such as null makes nextString throw, which readJsonStream
                // reports as false.
                licenseName = reader.nextString();
            } else if(TAG_LICENSE_ISSUER.equals(tagname)) {
                licenseIssuer = reader.nextString();
            }else if(TAG_LICENSE_ID.equals(tagname)) {
                licenseId = reader.nextString();
            } else if(TAG_LICENSE_SERIAL.equals(tagname) || TAG_LICENSE_SERIAL_NUMBER.equals(tagname)) {
              serialNum = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }


    private ArrayList<Long> readJsonLongArray(JsonReader reader) throws IOException {
        ArrayList<Long> exps = new ArrayList<Long>();
        String expStr;
        reader.beginArray();
        while (reader.hasNext()) {
            expStr = reader.nextString();
            exps.add(parseFomattedDateToMillis(expStr));
        }
        reader.endArray();
        return exps;
    }

    /**
     * Android's JsonReader.nextString also accepts numbers and returns their text, so IDs come
     * back as strings whether they were written quoted or not.
     */
    private ArrayList<String> readJsonIntegerArray(JsonReader reader) throws IOException {
        ArrayList<String> fids = new ArrayList<String>();
        String fidStr;
        reader.beginArray();
        while (reader.hasNext()) {
            fidStr = reader.nextString();
            if(fidStr!=null)
                fids.add(fidStr);
        }
        reader.endArray();
        return fids;
    }

    private long parseFomattedDateToMillis(String fomatterDate) throws IOException {
        long millis = 0;
        // The pattern requires an ISO 8601 zone suffix such as Z or +01:00. A string that fails to
        // parse is logged and yields 0, and that 0 is still added to the list.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.getDefault());
        try {
            Date date = formatter.parse(fomatterDate);
            millis = date.getTime();
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Exception to parseFomattedDateToMillis: " + e.toString());
        }
        Log.d(LOG_TAG, "parseFomattedDateToMillis: "+millis);
        return millis;
    }

    private static final int FNV1_32_PRIME = 0x01000193;
    private static final int FNV1_32_OFFSET_BASIS = 0x811c9dc5;
    private static final long FNV1_64_PRIME = 0x00000100000001b3L;
    private static final long FNV1_64_OFFSET_BASIS = 0xcbf29ce484222325L;

    /**
     * Computes 32-bit FNV-1a over the default-charset bytes, keeps the low 30 bits and sets bit 30
     * for debug builds. The result is 0..0x3FFFFFFF for release and 0x40000000..0x7FFFFFFF for
     * debug, and it is never negative.
     */
    public int generateLtcClientId(String ltcName, boolean isDebugBuild) {
        byte[] inputByte = ltcName.getBytes();

        int hash = FNV1_32_OFFSET_BASIS;
        for (byte input: inputByte)
        {
            // The byte is sign-extended to int, so a byte such as 0x80 XORs 0xFFFFFF80 and also
            // flips the upper 24 bits.
            hash ^= input;
            hash *= FNV1_32_PRIME;
        }

        hash &= 0x3FFFFFFF;
        if(isDebugBuild)
            hash |= 0x40000000;

        Log.d(LOG_TAG, "generateLtcClientId ltcName: " + ltcName + ", isDebugBuild: " +
                isDebugBuild + ", id: " + hash);

        return hash;
    }

    /**
     * Uses the same 30-bit FNV-1a value as generateLtcClientId without the debug bit, rendered as
     * lowercase hex without leading zeros, for example 0x00ab12cd as "ab12cd".
     */
    public String generate32HashKey(String isvCertHash) {
        byte[] inputByte = isvCertHash.getBytes();

        int hash = FNV1_32_OFFSET_BASIS;
        for (byte input: inputByte)
        {
            hash ^= input;
            hash *= FNV1_32_PRIME;
        }

        hash &= 0x3FFFFFFF;
        String hashStr = Integer.toHexString(hash);
        Log.d(LOG_TAG, "generate32HashKey: " + hashStr);

        return hashStr;
    }

    /**
     * Computes 64-bit FNV-1a over UTF-16 chars, each at most 0xFFFF, with no masking.
     * Long.toHexString prints the unsigned value, up to 16 digits and without leading zeros.
     */
    public String generate64HashKey(String isvCertHash) {
        long hash = FNV1_64_OFFSET_BASIS;
        int isCertHashLen = isvCertHash.length();
        for (int i = 0; i < isCertHashLen; i++) {
            hash ^= (long) isvCertHash.charAt(i);
            hash *= FNV1_64_PRIME;
        }

        String hashStr = Long.toHexString(hash);
        Log.d(LOG_TAG, "generate64HashKey: " + hashStr);

        return hashStr;
    }

    public long generate64HashKey(byte[] isvLicenseSerial) {
        long hash = FNV1_64_OFFSET_BASIS;
        int isCertHashLen = isvLicenseSerial.length;
        for (int i = 0; i < isCertHashLen; i++) {
            // The cast applies before the & 0xff mask, so each byte enters as 0..255.
            hash ^= (long) isvLicenseSerial[i] & 0xff;
            hash *= FNV1_64_PRIME;
        }

        // The same 64 bits are returned as a signed long, so hashes at or above 2^63 are logged
        // and returned as negative numbers.
        Log.d(LOG_TAG, "generate64HashKey: " + hash);

        return hash;
    }

    /**
     * Computes the same byte hash as generate64HashKey(byte[]), reduced mod 2^64 after each
     * multiply. It returns the unsigned value 0..2^64-1, so a long result of -1 corresponds to
     * 2^64-1 here.
     */
    public BigInteger generate64HashKey_BI(byte[] isvLicenseSerial) {
         BigInteger hash = FNV1_64_BASIS_BI;
         int isCertHashLen = isvLicenseSerial.length;
         for (int i = 0; i < isCertHashLen; i++) {
             hash = hash.xor(BigInteger.valueOf((long) isvLicenseSerial[i] & 0xff));
             hash = hash.multiply(FNV1_64_PRIME_BI).mod(MOD64_BI);
         }

         Log.d(LOG_TAG, "generate64HashKey: " + hash);

         return hash;
    }

    /**
     * Returns 0 for null input. "expiryTest" returns the second parsed expiration. Any other
     * string has its last 8 characters read as hex seconds and returned in milliseconds, for
     * example a tail of "0000003C" gives 60 s, which is 60000 ms.
     */
    public long getExpiryDate(String expiryLicenseDate) {
        long ret = 0;
        Log.d(LOG_TAG, "getExpiryDate param: " + expiryLicenseDate);
        if(expiryLicenseDate == null) {
            Log.d(LOG_TAG, "getExpiryDate: "+ret);
            return ret;
        }

        try {
          if(expiryLicenseDate.equals("expiryTest")) {
            // With fewer than two parsed expirations, or none parsed, the lookup throws, and the
            // catch turns that into 0.
            return expirations.get(1);
          } else {
            // Strings shorter than 8 characters give a negative start index and throw. Non-hex
            // tails fail parseLong. Both cases are caught and return 0.
            String expiryRange = expiryLicenseDate.substring(expiryLicenseDate.length() - EXPIRY_RANGE, expiryLicenseDate.length());
            Log.d(LOG_TAG, "expiryRange: "+ expiryRange);

            ret = Long.parseLong(expiryRange, 16) * 1000;
            // The formatted date is used only for the log line and does not change the returned
            // value.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a", Locale.getDefault());
            Log.d(LOG_TAG, "getExpiryDate with formatted: "+ df.format(ret));
          }
        } catch (Exception e)    {
           e.printStackTrace();
           ret = 0;
        }
        Log.d(LOG_TAG, "getExpiryDate: "+ret);
        return ret;
    }
}
