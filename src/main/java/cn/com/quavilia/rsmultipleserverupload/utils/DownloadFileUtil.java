/*
 * Looks up a stored file record by id and either writes its data to a folder on external storage
 * or returns the bytes directly. The written path is ROOT_FILE_NAME, then the serial number (or a
 * fixed placeholder when it is null), then the test time folder and the file name.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.os.Environment;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载文件到外置卡中的文件下载
 */
public class DownloadFileUtil {

    public static File downloadFileByFileId(long fileId, FileInfoImpl fileInfoImpl) {
        FileInfo fileInfo = null;

        try {
            fileInfo = fileInfoImpl.getFileInfoByFileId(fileId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A lookup exception and a missing record both end here with null.
        if (fileInfo == null) {
            return null;
        }

        //路径
        String path = Constants.ROOT_FILE_NAME + File.separator + (fileInfo.getSerialNo() == null ? "未知流水号" : fileInfo.getSerialNo()) + File.separator + fileInfo.getTestTimeDir();
        //目录
        File file = new File(Environment.getExternalStorageDirectory(), path);

        if (!file.exists()) {
            boolean flag = file.mkdirs();
            if (!flag) {
                return null;
            }
        }
        FileOutputStream stream = null;

        //文件
        File fileOutput = new File(Environment.getExternalStorageDirectory(), path + File.separator + fileInfo.getFileName());

        try {
            stream = new FileOutputStream(fileOutput);
            // getData is called with 2 in both methods, so the file holds the same bytes that
            // downloadDataByFileId returns.
            stream.write(fileInfo.getData((byte) 2));
            stream.flush();

        } catch (Exception e) {
            e.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            // On a write failure the stream is closed and null is returned before the record is
            // marked downloaded.
            return null;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Marking happens only after a successful write; a close error is printed but still counts
        // as success.
        fileInfoImpl.changeFileIDownloadStatus(fileInfo.getFileId());

        return fileOutput;

    }

    public static byte[]  downloadDataByFileId(long fileId, FileInfoImpl fileInfoImpl) {
        FileInfo fileInfo = null;

        try {
            fileInfo = fileInfoImpl.getFileInfoByFileId(fileId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileInfo == null) {
            return null;
        }

        return fileInfo.getData((byte) 2);
    }

}
