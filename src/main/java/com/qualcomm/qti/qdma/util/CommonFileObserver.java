/*
 * Watches one path for files moved into it and passes each such event, with the reported name and
 * the stored client id, to the callback.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.os.FileObserver;

import com.qualcomm.qti.innodme.util.Log;

import java.io.File;

public class CommonFileObserver extends FileObserver {
  private static final String LOG_TAG = "CommonFileObserver";
  private String mClientID;
  private String mPath;
  private CommonFileObserverCB mEventCB;
  private Context mContext;

  public CommonFileObserver(Context ctx, String clientId, String path, CommonFileObserverCB eventCB) {
    super(new File(path), FileObserver.MOVED_TO);

    mContext = ctx;
    mClientID = clientId;
    mPath = path;
    mEventCB = eventCB;
  }

  @Override
  public void onEvent(int event, String path) {
    // Events without a name are dropped before they reach the callback.
    if (path != null) {
      Log.i(LOG_TAG, "called onEvent event :"+event+", path:" + path);
      mEventCB.eventCBMethod(event, path, mClientID);
    }
  }
}
