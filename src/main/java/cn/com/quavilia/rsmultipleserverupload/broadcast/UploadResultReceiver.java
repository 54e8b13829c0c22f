/*
 * Defines the broadcast action names for upload start and upload result, and the extra keys that
 * carry a file info id and a result code; onReceive acts on none of them.
 */
package cn.com.quavilia.rsmultipleserverupload.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadResultReceiver extends BroadcastReceiver {
    public static final String INTENT_ACTION_NAME_START = "cn.com.quavilia.rsmultipleserverupload.broadcast.uploadstart";
    public static final String INTENT_ACTION_NAME_RESULT = "cn.com.quavilia.rsmultipleserverupload.broadcast.uploadresult";
    public static final String INTENT_RESULT_FILEID = "FileInfoId";
    public static final String INTENT_RESULT_CODE = "UploadResult";

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
