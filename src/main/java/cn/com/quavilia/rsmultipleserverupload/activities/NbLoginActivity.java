/*
 * Handles the login screen for one upload server region: the region label and the last saved
 * credentials are filled in from `NbUploadService` and `RsPreference` on create. A login click
 * captures the fields, shows a wait dialog and runs `NbUploadLogin.login` on a single background
 * thread. The result string goes back through `handler` on the main thread, where the text "true"
 * stores the credentials, copies them into `NbUploadService` and opens `HomeActivity`. Any other
 * text is shown as a toast. A separate dialog lets the user pick an app version index that is
 * saved for the next start.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadLogin;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadService;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 宁波地机登录
 */
public class NbLoginActivity extends BaseActivity {

    /**
     * The credential fields and `rsPreference` are assigned in `findViews`, so `onCreate` must
     * call it before `initViews` reads them.
     */
    private EditText editTextUserName,editTextUserPassword;
    private RsPreference rsPreference = null;
    /**
     * Preference keys under which the last successful login is stored and read back.
     */
    private final String USER_NAME = "nb_login_username";
    private final String USER_PASSWORD = "nb_login_userpassword";
    /**
     * Copies of the submitted text, written on the main thread in `clickLogin` and read by the
     * background task and again by the handler on success.
     */
    private String userName = "";
    private String userPassword = "";
    /**
     * One worker thread, so repeated login clicks run one after another instead of in parallel.
     */
    private final ExecutorService singleThread = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_login);
        findViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // `shutdown` refuses new tasks but lets a login that is already running finish and post
        // its result.
        singleThread.shutdown();
    }

    @Override
    public void findViews() {

        rsPreference = new RsPreference();
        editTextUserName = findViewById(R.id.editTextUserName);
        editTextUserPassword = findViewById(R.id.editTextUserPassword);

        TextView textViewNbLoginRegionName = findViewById(R.id.textViewNbLoginRegionName);
        // The region label comes from a static constant of the upload service, not from the
        // layout.
        textViewNbLoginRegionName.setText(NbUploadService.REGION_NAME);
    }

    @Override
    public void initViews() {

        // Prefills both fields with the last successful login; with nothing saved the fields are
        // left empty.
        editTextUserName.setText(rsPreference.getString(USER_NAME,""));
        editTextUserPassword.setText(rsPreference.getString(USER_PASSWORD,""));
    }

    /**
     * 登录
     * @param view view
     */
    public void clickLogin(View view){

        // Read on the main thread before the task is queued, because the worker thread must not
        // touch the views.
        userName = editTextUserName.getText().toString();
        userPassword = editTextUserPassword.getText().toString();

        DialogUtil.wait(this,"登陆中...");

        singleThread.execute(new Runnable() {
            @Override
            public void run() {

                // `login` returns a string that doubles as status: "true" for success, otherwise a
                // message for the user.
                String result = new NbUploadLogin().login(userName,userPassword);
                Message message = new Message();
                message.obj = result;
                message.what = 0;

                // The handler was built on the main thread, so the result is handled there and may
                // touch views and start activities.
                handler.sendMessage(message);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg.what == 0){

                DialogUtil.dismissWait();

                // Exact text match: only the string "true" counts as success, and anything else is
                // treated as an error message.
                if(!msg.obj.toString().equals("true")){

                    Toast.makeText(NbLoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                }else{

                    rsPreference.putStringAndCommit(USER_NAME,userName);
                    rsPreference.putStringAndCommit(USER_PASSWORD,userPassword);

                    // The upload code reads these static fields, so they are set before
                    // `HomeActivity` starts.
                    NbUploadService.USERNAME = userName;
                    NbUploadService.PASSWORD = userPassword;

                    startActivity(new Intent(NbLoginActivity.this, HomeActivity.class));
                    // Closing the login screen keeps Back on the home screen from returning here.
                    finish();
                }
            }

            return false;
        }
    });

    /**
     * 更换软件版本
     *
     * @param view view
     */
    @SuppressLint("NonConstantResourceId")
    public void changAppVersion(View view) {

        // `position` is an index into `APP_VERSION_TYPE` and is compared directly with the current
        // `APP_VERSION` index.
        DialogUtil.select(this,RSApplication.APP_VERSION_TYPE, new DialogUtil.SelectListener() {
            @Override
            public void onSelect(int position) {

                if (position == RSApplication.APP_VERSION) {

                    ToastUtil.showDarkToast(NbLoginActivity.this,"版本一致");

                } else {

                    ToastUtil.showDarkToast(NbLoginActivity.this,"设置完成，软件重启生效");

                    //设置版本
                    RsPreference rsPreference = new RsPreference();
                    // The static value changes at once and the stored value is read on the next
                    // start, which is why the toast asks for a restart.
                    RSApplication.APP_VERSION = position;
                    rsPreference.putIntAndCommit("save_version_info",position);
                }
            }

            @Override
            public void onCancel() {

            }
        });

    }
}
