/*
 * Builds a map from tag names to collector ids by reading one flat JSON object of string pairs.
 * The file is read from the download directory of client "149" in Dropbox when present, and
 * otherwise from the app's bundled assets under the same name. Open or parse errors are printed,
 * and the map built so far, possibly empty, is returned, so these methods never return null.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.JsonReader;

import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class QccCollectorMap {
    private static final String LOG_TAG = "QccCollectorMap";
    public static final String mapFile = "collectorsMap.json";

    /**
     * Returns the one shared instance created when the class loads.
     */
    public static QccCollectorMap getInstance() {
        return mInstance;
    }

    private static QccCollectorMap mInstance = new QccCollectorMap();

    public HashMap<String, String> getCollectorMapTable(InputStream in){

        HashMap<String, String> collectorMap = new HashMap<>();

        InputStreamReader streamReader =
                new InputStreamReader(in, StandardCharsets.UTF_8);
        JsonReader reader = null;
        try {
            reader = new JsonReader(streamReader);
            reader.beginObject();
            while (reader.hasNext()) {
                String tagname = reader.nextName();
                String collectorId = reader.nextString();
                // A repeated name overwrites the earlier id, so the last entry wins.
                collectorMap.put(tagname, collectorId);
            }
        } catch (Exception e)
         {
            e.printStackTrace();
        }

        return collectorMap;
    }

    public HashMap<String, String> getCollectorMapTable(Context context, String mapFileName){
        HashMap<String, String> collectorMap = new HashMap<>();
        File dlCollectorMap = new File(Dropbox.getInstance().getClientDownloadDirectory("149"), mapFileName);
        // A downloaded copy takes precedence over the asset; if it exists but fails to open or
        // parse, the asset is not tried.
        if(dlCollectorMap.exists())
        {
            try (InputStream is = new FileInputStream(dlCollectorMap);) {
                collectorMap = getCollectorMapTable(is);

            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            AssetManager am = context.getAssets();
            try (InputStream is = am.open(mapFileName);) {
                collectorMap = getCollectorMapTable(is);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return collectorMap;
     }

}
