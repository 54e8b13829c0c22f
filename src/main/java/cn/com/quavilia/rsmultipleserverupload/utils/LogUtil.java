/*
 * Writes log files into the QuaviLia/log folder under external storage, through a singleton whose
 * constructor creates that folder. One write overload stores text, with the name as a header line,
 * in name.txt. The other stores raw bytes under exactly the name given. Both write on the caller's
 * thread and report I/O failures only through printStackTrace.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogUtil {
	private static LogUtil logUtil;
	private final String FILE_NAME = "log";

	private final ExecutorService executor = Executors.newFixedThreadPool(1);

	private static final Object lock = new Object();

	/**
	 * The outer check skips the lock once the instance exists; the inner check stops two threads
	 * that both saw null from each building one.
	 */
	public static LogUtil getInstance() {
		if (logUtil == null) {
			synchronized (lock) {
				if (logUtil == null) {
					logUtil = new LogUtil();
				}
			}
		}
		return logUtil;
	}

	/**
	 * Creates QuaviLia/log under external storage; the write methods put their files there.
	 */
	private LogUtil() {

		File dir = new File(Environment.getExternalStorageDirectory(), File.separator + "QuaviLia" + File.separator + FILE_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}


	 /**日志写入txt文本**/
	public void write(String fileName, String content) {
        // Output is the name line, CRLF, the content, then CRLF. FileOutputStream truncates the
        // file on open, so each call replaces the earlier content. Example: write("a", "b") leaves
        // "a\r\nb\r\n" in a.txt.
        File file = new File(Environment.getExternalStorageDirectory(), File.separator + "QuaviLia" + File.separator+FILE_NAME+File.separator + fileName+".txt");
        if(fileName == null || content == null){
            throw new NullPointerException("传入的参数为空");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(fileName.getBytes(StandardCharsets.UTF_8));
            fos.write("\r\n".getBytes(StandardCharsets.UTF_8));
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.write("\r\n".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(fos!=null){
                try{
                    fos.close();
                }
                catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**二进制数据写入日志文件**/
    public void write(String fileName, byte[] buf) {
        // No extension is added here, unlike the text overload, and the file is likewise
        // overwritten rather than appended to.
        File file = new File(Environment.getExternalStorageDirectory(), File.separator + "QuaviLia" + File.separator+FILE_NAME+File.separator + fileName);
        if(fileName == null || buf == null){
            throw new NullPointerException("传入的参数为空");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(fos!=null){
                try{
                    fos.close();
                }
                catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
    }
}
