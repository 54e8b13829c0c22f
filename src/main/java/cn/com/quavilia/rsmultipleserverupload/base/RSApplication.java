/*
 * Starts Bugly crash reporting when the application is created and keeps the application context
 * in a static field for code that has no Context of its own. It also holds the version constants
 * and the currently selected version, which starts as the standard one.
 */
package cn.com.quavilia.rsmultipleserverupload.base;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.Bugly;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class RSApplication extends Application {

	public static final String VERSION_SP = "save_version_info";
	public static final int VERSION_STANDARD = 0;
	public static final int VERSION_NINGBO = 1;
	public static final int VERSION_HANGSHAO_YONGZHUANG = 2;
	public static final int VERSION_DONGGUAN_SHUIWU = 3;
	public static final int VERSION_SICHUAN_PENGYE = 4;
    public static final int VERSION_XIAMEN_HAIMAI = 5;

	/**
	 * Labels exist only for indices 0 and 1, which match VERSION_STANDARD and VERSION_NINGBO.
	 */
	public static final String[] APP_VERSION_TYPE = {
			"标准版" ,"宁波地基版"
	};
	public static int APP_VERSION = VERSION_STANDARD;

	public static Context instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		/**
         * 注意: 第三个参数为SDK调试模式开关,在true的情况下可以在控制台看到 Bugly 的日志
         */
		Bugly.init(instance = getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	}

	/**
	 * Returns null until onCreate has run, because instance is assigned only as an argument to
	 * Bugly.init there.
	 */
	public static Context getContext() {
		return instance;
	}

	/** 读取指定进程的进程名 */
	private static String getProcessName(int pid) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/" + pid
					+ "/cmdline"));
			// cmdline is NUL-terminated, so readLine returns the name plus trailing NULs, which
			// trim removes because they are below the space character; any failure ends in a null
			// return.
			String processName = reader.readLine();
			if (!TextUtils.isEmpty(processName)) {
				processName = processName.trim();
			}
			return processName;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}

}
