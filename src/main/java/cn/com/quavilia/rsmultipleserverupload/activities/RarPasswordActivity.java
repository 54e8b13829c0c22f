/*
 * Copies a zip archive received through the intent into a temporary file, extracts it into a fixed
 * storage directory, and only does this after a password is accepted. onCreate opens a read stream
 * on the intent's data URI and parks it in fis. confirmPassword checks the typed text and either
 * jumps straight to UtilActivity, when isFromInner is 1, or shows a wait dialog and starts a
 * worker thread. The thread empties the target directory, copies fis into QuaviLia/temp.zip,
 * unzips that into the target directory, and reports through handler with what 0 for failure or 1
 * for success. The handler runs on the main thread, closes the dialog, and either shows an error
 * tip or opens UtilActivity with isFromInner and userType.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RarPasswordActivity extends BaseActivity
{

    /**
     * confirmPassword compares this with the typed text exactly, with no trimming; a match sets
     * userType to 1.
     */
    private final String PASSWORD_ADMIN = "8102";//管理员密码

    private EditText editTextRarPassword;
    private TextView textViewTip;
    /**
     * Set to 2 here and replaced by the "isFromInner" extra in onCreate; 1 means no archive is
     * unzipped and UtilActivity opens at once.
     */
    private int isFromInner;
    /**
     * Stays -1 until the password matches; confirmPassword goes on only for 1 or 2, and the value
     * is forwarded to UtilActivity.
     */
    private int userType;
    /**
     * Opened in onCreate, then read, closed and nulled by the unzip thread, or closed in onDestroy
     * if the screen closes before unzipping.
     */
    private FileInputStream fis;
    private String zipPath = null;
    /**
     * Receives the exception text when extraction fails.
     */
    private String message = "";

    public RarPasswordActivity(){
        isFromInner = 2;
        userType = -1;
        fis = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rar_password);
        findViews();
        initViews();

        Intent intent = getIntent();

        if(intent != null) {
            // Falls back to 2 when the extra is absent, so the unzip path is taken.
            isFromInner = intent.getIntExtra("isFromInner", 2);
            Uri uri = intent.getData();
            // Without a data URI, fis stays null and confirmPassword later shows a toast unless
            // isFromInner is 1.
            if (uri == null) return;
            ContentResolver resolver = getContentResolver();
            try {
                String path = uri.getPath();
                // Only the tip text changes for a rar suffix; the method still goes on to open the
                // stream.
                if(path != null && path.toLowerCase().endsWith("rar")){
                    textViewTip.setText("压缩文件仅支持zip格式");
                }
                // Opens the URI read-only; a null descriptor leaves fis null.
                AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
                if (descriptor == null) {
                    textViewTip.setText("无法读取文件");
                    return;
                }

                // The stream stays open on this field until the unzip thread reads and closes it,
                // or onDestroy closes it. Nothing is read until the password is confirmed.
                fis = descriptor.createInputStream();

            } catch (IOException e) {
                e.printStackTrace();
                textViewTip.setText("无法读取文件");
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the screen closes before the worker took the stream; nulling it
        // keeps a second close from happening here.
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fis = null;
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo; any exception counts as a
     * non-debuggable build.
     */
    private boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void findViews() {
        editTextRarPassword = findViewById(R.id.editTextRarPassword);
        textViewTip = findViewById(R.id.textViewTip);
    }

    @Override
    public void initViews() {
        // In a non-debuggable build this screen opens HomeActivity and finishes straight away, so
        // the password form is reachable only in debuggable builds.
        if(!isApkInDebug(this)){
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    public void close(View v){
        this.finish();
    }

    /**
     * The View parameter gives this method the signature of a click handler.
     */
    public void confirmPassword(View v){
        if(editTextRarPassword.getText().toString().equals(PASSWORD_ADMIN)){
            userType = 1;
        }
        if(userType == 1 || userType == 2){

            if(isFromInner == 1){
                // This path needs no stream; message 1 goes out with no delay and the handler
                // opens UtilActivity.
                handler.sendEmptyMessage(1);
            }
            else{
                if(fis == null){
                    ToastUtil.showDarkToast(this, "无法读取文件");
                    return;
                }
                // The handler dismisses this dialog on both success and failure.
                DialogUtil.wait(this, "解压中...");
                startUnzipThread();
            }

        }
        else {
            ToastUtil.showDarkToast(this, "密码错误");
        }
    }

    private void startUnzipThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 清空原有目录
                clearAllFilesOnPath("/storage/emulated/0/Rocksea");
                // clearAllFilesOnPath has already tried to delete every entry recursively; this
                // pass tries once more on each first-level entry. The Rocksea directory itself is
                // kept.
                deleteAllSssSbeRarZipMtFiles("/storage/emulated/0/Rocksea");
                File f1 = new File(Environment.getExternalStorageDirectory(), "QuaviLia");
                if (!f1.exists()) {
                    f1.mkdirs();
                }

                // The same path as the file opened below, so each run overwrites the previous
                // temp.zip.
                zipPath = f1.getAbsolutePath() + File.separator + "temp.zip";
                FileOutputStream fos;
                try{
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "QuaviLia" + File.separator + "temp.zip");
                    fos = new FileOutputStream(file);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    // Every failure reports what 0 after 500 ms, and the handler turns it into an
                    // error tip.
                    handler.sendEmptyMessageDelayed(0, 500);
                    return;
                }
                byte[] bytes = new byte[2048];
                int length;
                try {
                    // Copies in 2048-byte chunks until read returns -1, which ends the loop
                    // because the test is > 0.
                    while ((length = fis.read(bytes)) > 0) {
                        fos.write(bytes, 0, length);
                        fos.flush();
                    }
                    fos.close();
                    fis.close();
                    // Nulled so that onDestroy does not close the stream a second time.
                    fis = null;
                }catch (Exception ex){
                    ex.printStackTrace();
                    try { fos.close(); } catch (IOException ignored) { }
                    try { if (fis != null) fis.close(); } catch (Exception ignored) { }
                    fis = null;
                    handler.sendEmptyMessageDelayed(0, 500);
                    return;
                }

                // 解压
                try{
                    // Extracts into the directory that was emptied at the start of this thread.
                    ZipUtil.deCompress(zipPath, "/storage/emulated/0/Rocksea");
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    handler.sendEmptyMessageDelayed(0, 500);
                    message = ex.getMessage();
                    return;
                }

                // Success path: after 500 ms the handler opens UtilActivity.
                handler.sendEmptyMessageDelayed(1, 500);
                return;
            }
        }).start();
    }

    /**
     * Built while the activity is constructed, so it uses the main thread's looper; the worker
     * thread posts here to touch views. Returning false lets Handler.handleMessage run as well,
     * and the base Handler does nothing there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            DialogUtil.dismissWait();
            switch (msg.what){
                case 0:
                    textViewTip.setText("解压出错");
                    break;
                case 1:
                    // Passes isFromInner and userType on, because the next screen gets them from
                    // this intent.
                    Intent intent = new Intent(RarPasswordActivity.this,
                            UtilActivity.class);
                    intent.putExtra("isFromInner", isFromInner);
                    intent.putExtra("userType", userType);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 删除指定目录下所有文件
     */
    public void clearAllFilesOnPath(String path){
        File file = new File(path);
        if(!file.exists()){
            return;
        }
        deleteAllFilesOnFile(file);
    }

    /**
     * Works depth-first: a subdirectory's contents go before the subdirectory, because File.delete
     * fails on a directory that is not empty. For Rocksea/a/b.txt, b.txt is deleted, then a, while
     * the directory passed in is kept. A null listFiles result, for example on an I/O error, stops
     * that branch.
     */
    private void deleteAllFilesOnFile(File file) {
        if(file == null){
            return;
        }
        if(file.isDirectory()){
            File[] files = file.listFiles();
            if(files == null){
                return;
            }
            for (File f : files){
                if(f.isDirectory()){
                    deleteAllFilesOnFile(f);
                }
                f.delete();
            }
        }else {
            file.delete();
        }
    }

    /**
     * 删除指定目录下第一层的文件
     */
    private void changeAllFileSerialNo(String path){
        // Does the same first-level deletion as deleteAllSssSbeRarZipMtFiles.
        File file = new File(path);
        if(!file.exists()){
            return;
        }
        deleteAllSssAndSbeAllFile(file);
    }

    /**
     * Deletes every first-level entry under path whatever its extension; a subdirectory goes only
     * if it is already empty.
     */
    public void deleteAllSssSbeRarZipMtFiles(String path){
        File file = new File(path);
        if(!file.exists()){
            return;
        }
        deleteAllSssAndSbeAllFile(file);
    }

    private void deleteAllSssAndSbeAllFile(File file) {
        if(file == null){
            return;
        }
        if(file.isDirectory()){
            File[] files = file.listFiles();
            if(files == null){
                return;
            }
            for(int i = 0; i < files.length; i++){
                files[i].delete();
            }
        }else{
            // A plain file passed in is itself deleted.
            file.delete();
        }
    }


}
