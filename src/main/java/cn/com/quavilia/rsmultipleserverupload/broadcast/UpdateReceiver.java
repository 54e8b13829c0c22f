/*
 * Handles a broadcast carrying a notification id and an APK url. It dismisses that notification,
 * queues the url with DownloadManager into the public Downloads folder as the app name plus .apk,
 * and hands the queued id to DownloadCompleteReceiver so the install starts when the download
 * finishes.
 */
package cn.com.quavilia.rsmultipleserverupload.broadcast;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.com.quavilia.rsmultipleserverupload.R;

public class UpdateReceiver extends BroadcastReceiver{
    private String TAG = "UpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 10010 is used when the sender gives no id, so the cancel then targets that notification
        // id.
        int id = intent.getIntExtra("id", 10010);
        String apkUrl = intent.getStringExtra("url");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);

        String fileName= context.getResources().getString(R.string.app_name) + ".apk";
        DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(apkUrl));
        down.setMimeType("application/vnd.android.package-archive");
        // 设置下载文件存放目录
        down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadCompleteReceiver.AppDownloadId = downManager.enqueue(down);
    }
}
