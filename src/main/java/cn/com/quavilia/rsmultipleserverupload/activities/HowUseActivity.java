/*
 * Shows a help screen with contact actions: copying a number to the clipboard, placing a phone
 * call and opening a website in a browser. Both the on-screen back button and the back key open
 * HomeActivity and finish this screen.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;

public class HowUseActivity extends BaseActivity {

    private ImageView imageViewHowUse;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_use);
        imageViewHowUse = (ImageView)findViewById(R.id.imageViewHowUse);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void howUseBack(View view){
        startActivity(new Intent(HowUseActivity.this, HomeActivity.class));
        // Finishing takes this screen off the back stack, so going back from home does not return
        // here.
        this.finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    @Override
    public void doKeyBack() {
        startActivity(new Intent(HowUseActivity.this, HomeActivity.class));
        this.finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    public void copyQQNumber(View view) {
        // setText on the platform clipboard replaces whatever it held before.
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String qq = "123456789";
        cmb.setText(qq);
        Toast.makeText(HowUseActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
    }

    public void dialNumber(View view) {
        // The permission request does not block. On first use the check below still fails and the
        // method returns without calling, so only a later tap, after the user grants the
        // permission, places the call.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1001);
        //创建打电话的意图
        Intent intent = new Intent(Intent.ACTION_CALL);
        //设置打电话的数据
        intent.setData(Uri.parse("tel:01234567890"));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);
    }

    public void enterWebsite(View view) {
        String url = "https://www.vendor.example";
        Uri uri = Uri.parse(url);
        //通过Uri开启一个Activity
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Empty, so a view bound to it does nothing when tapped.
     */
    public void showSize(View view) {
    }
}
