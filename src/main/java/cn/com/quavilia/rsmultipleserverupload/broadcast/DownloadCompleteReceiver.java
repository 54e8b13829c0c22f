/*
 * Reacts to download-complete broadcasts. When the finished download's id equals AppDownloadId,
 * which UpdateReceiver stores when it queues the APK, it opens the downloaded file with the system
 * package installer.
 */
package cn.com.quavilia.rsmultipleserverupload.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    public static long AppDownloadId = 0;//应用更新下载ID
    public static long OtherDownloadId = 0;//文件下载ID

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the extra missing the id is -1, which does not equal the initial value of 0.
        long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if(AppDownloadId == downloadID){
            DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            //下载任务完成，软件更新安装
            String mimeType = "application/vnd.android.package-archive";
            Intent install = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = downManager.getUriForDownloadedFile(downloadID);
            if (apkUri == null) {
                return;
            }
            install.setDataAndType(apkUri, mimeType);
            // NEW_TASK is needed to start an activity from a receiver context, and the read grant
            // lets the installer open the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
        }
    }
}
