/*
 * Base activity that other screens extend: on creation it removes the title bar, lets content draw
 * under a transparent status bar, keeps the screen on and records the subclass's simple name as
 * the log tag, and on destruction it clears the keep-screen-on flag again. Subclasses fill in the
 * empty hooks, and every back-key press is sent to doKeyBack instead of the default handling.
 */
package cn.com.quavilia.rsmultipleserverupload.base;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {

    // 子类可以设置的TAG
    protected String TAG = null;

    /** 退出标志 */
    public boolean shouldExit = false;

    /** 返回快捷键是否有效的标志位 */
    public boolean mBackKeyAvailable = false;

    /** 已打开的页面 */
    protected List<Activity> activitieList = new ArrayList<Activity>();

    /**
     * Ends the whole app process at once; activities are not finished first, so their onDestroy
     * callbacks do not run.
     */
    public void oneKeyExit() {
        Process.killProcess(Process.myPid());
    }

    /** 初始化变量函数 */
    public void initViews() {
    }

    /** 绑定控件 */
    public void findViews() {
    }

    /** 处理返回键事件 */
    public void doKeyBack() {

    }

    /** activity初始化设置，关闭标题，添加到页面列表中 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides an existing action bar; when there is none, it requests a title-less window
        // instead, which must happen before any content view is set.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide(); // 隐藏标题
        }else{
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //获取window的decorview
        View decorView = getWindow().getDecorView();
        //让应用主题内容占用系统状态栏的空间
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        //设置状态栏颜色
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        //设置屏幕不休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // TAG is set only after super.onCreate, so it is still null in anything logged before this
        // point.
        TAG = this.getClass().getSimpleName();
        activitieList.add(this);

    }

    /** 设置返回快捷键是否有效的标志位 */
    public void setBackKeyAvailable(boolean available){
        this.mBackKeyAvailable = available;
    }

    /** 系统函数，拦截键盘返回事件 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, shouldExit+"");
        // The back key is always consumed here, so the default finish does not happen unless
        // doKeyBack does it; all other keys fall through to the system.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            doKeyBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     *  系统函数，关闭Activity
     */
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        //移除 activity
        if(this.activitieList != null){
            this.activitieList.remove(this);
        }

    }

}
