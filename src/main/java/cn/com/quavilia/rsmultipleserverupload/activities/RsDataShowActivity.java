/*
 * Shows one piling test record, either supplied by the caller through static data fields plus an
 * RsDataType extra, or read from a file URI in the intent. Loading waits until the first window
 * focus, so the ScrollView's measured size can be handed to RsDataShowView first. getIntentData
 * picks the source. For an external file, loadFileFromOutsideIntent reads every byte, picks a
 * parser from the file-name suffix (sbe, sss/pte, mt3) and fills the matching static field. It
 * then sets the tab titles, inflates an operation panel whose controls change RsDataShowView's
 * display, and shows the pile number. Every error is shown as text in RsDataShowView, and the
 * static instance lets close() finish the screen from outside.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.MtData;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDataShowView;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDataType;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsDcData;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsJzData;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsMtData;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsSbData;
import cn.com.quavilia.rsmultipleserverupload.views.TabShowView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class RsDataShowActivity extends BaseActivity
{
    //region --------变量声明
    private static RsDataShowActivity instance;
    /**
     * One per instance, so each screen loads its data once, at its first focus.
     */
    private boolean isFirstRun = true;

    /**
     * Static so a caller can fill the field before starting this screen with the matching
     * rsDataType extra; opening an external file overwrites it, and all instances share it.
     */
    public static RsSbData rsSbData;
    public static RsDcData rsDcData;
    public static RsMtData rsMtData;
    public static RsJzData rsJzData;
    /**
     * Stays NO until getIntentData sets it from the extra or from the file suffix.
     */
    private RsDataType mType = RsDataType.NO;

    /**
     * The URI path; its last segment is the file name used when no display name can be queried.
     */
    private String dataPath;
    //endregion


    //region --------控件声明
    private TextView textViewPileNo = null;
    private TabShowView tabViewPageMenu = null;
    private RsDataShowView rsDataShowView = null;
    private LinearLayout linearLayoutOperateArea = null;
    //endregion


    //region --------构造函数
    public RsDataShowActivity()
    {

    }
    //endregion

    //region --------生命周期函数
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs_data_show);

        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        // Holds the most recently created screen, so the static close() can reach it.
        instance = this;
        linearLayoutOperateArea = findViewById(R.id.linearLayoutOperateArea);
        tabViewPageMenu = findViewById(R.id.tabViewPageMenu);
        rsDataShowView = findViewById(R.id.rsDataShowView);
        textViewPileNo = findViewById(R.id.textViewPileNo);
    }

    @Override
    public void initViews() {
        // A single blank tab holds the place until getIntentData sets the real titles.
        tabViewPageMenu.setItems(new String[]{""});
        // Tab index n selects page n of RsDataShowView, so titles must be in page order.
        tabViewPageMenu.setOnSelectedChangedListener((index)-> rsDataShowView.setPageIndex(index));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The first focus comes after layout, so the ScrollView reports its real size, not 0. The
        // flag keeps later focus changes, for example after a dialog, from reloading the data.
        if(isFirstRun) {
            ScrollView view = findViewById(R.id.scrollView);
            rsDataShowView.setParentSize(view.getWidth(), view.getHeight());
            getIntentData();
            isFirstRun = false;
        }

    }

    //endregion


    private final String TYPE_SSS = "sss";
    private final String TYPE_PTE = "pte";
    private final String TYPE_SBE = "sbe";
    private final String TYPE_MT3 = "mt3";

    private void getIntentData(){


        Log.i("实测","执行了getIntentData");

        // Clears any panel that was added before, so only one operation panel is ever present.
        linearLayoutOperateArea.removeAllViews();


        Intent intent = getIntent();

        if(intent == null){
            showError("未知来源（Intent == null）");
            return;
        }

        boolean canLoadData = false;

        // An absent extra gives null, which means the screen was opened from outside with a file
        // URI.
        mType = (RsDataType) intent.getSerializableExtra("rsDataType");
        if(mType == null){
            if(intent.getData() == null){
                mType = RsDataType.NO;
                showError("从外部打开了文件，但未包含文件数据");
                return;
            }
            else {
                try {

                    // Parser errors thrown outside that method's own try blocks, such as from the
                    // SbeDoc constructor, end up in this catch.
                    canLoadData = loadFileFromOutsideIntent(intent);

                }
                catch (Exception ex){
                    ex.printStackTrace();
                    showError("非标准原始文件，无法展示");
                    return;
                }
            }
        }
        else {
            // With an extra, the matching static field must already hold the data.
            canLoadData = true;
        }
        if(!canLoadData){
            return;
        }
        View operateView;
        String[] pageMenuItems;
        switch (mType){
            case DC:
                // Both strain modes get two tabs, curve and file info; the flag only decides which
                // operation panel is inflated.
                if(rsDcData.IsHighStrainTest){
                    //高应变
                    pageMenuItems = new String[]{"高应变曲线", "高应变文件信息"};
                    tabViewPageMenu.setItems(pageMenuItems);
                    operateView = loadGyMenuView();
                }
                else {
                    //低应变
                    pageMenuItems = new String[]{"低应变曲线", "低应变文件信息"};
                    tabViewPageMenu.setItems(pageMenuItems);
                    operateView = loadDyMenuView();
                }
                linearLayoutOperateArea.addView(operateView);
                rsDataShowView.setData(rsDcData);
                textViewPileNo.setText(rsDcData.PileNo);
                break;
            case SB:
                // One tab per section plus a final info tab: with SectionCount 3 the array has 4
                // entries, and i is 3 when the loop ends, so index 3 gets the info title.
                pageMenuItems = new String[rsSbData.SectionCount + 1];
                int i;
                for(i = 0; i < rsSbData.SectionCount; i++){
                    pageMenuItems[i] = "剖面" + rsSbData.SectionList.get(i).SectionName;
                }
                pageMenuItems[i] = "声测文件信息";
                tabViewPageMenu.setItems(pageMenuItems);
                operateView = loadSbMenuView();
                linearLayoutOperateArea.addView(operateView);
                rsDataShowView.setData(rsSbData);
                textViewPileNo.setText(rsSbData.PileNo);
                break;
            // JZ fills no tabs, no panel and no data.
            case JZ:
                break;
            case MT3:
                pageMenuItems = new String[]{"全部", "垂直", "总量", "水平", "钢筋笼文件信息"};
                tabViewPageMenu.setItems(pageMenuItems);
                // MT3 has five tabs and no operation panel.
                linearLayoutOperateArea.removeAllViews();
                rsDataShowView.setData(rsMtData);
                textViewPileNo.setText(rsMtData.pileNo);
                break;
            case ER:
                // The caller sends the error text in the "rsDataMessage" extra.
                showError(intent.getStringExtra("rsDataMessage"));
                break;
            default:
                showError("错误：类型未知--数据类型不在字典内。");
                break;
        }
    }

    /**
     * Returns true only when a parser filled the static field that matches mType; every false
     * return has already shown an error.
     */
    private boolean loadFileFromOutsideIntent(Intent intent) {
        if (intent.getData() == null){
            showError("意图未包含文件路径");
            return false;
        }
        // For a content URI this path may not be a real file path, which is why the display name
        // queried below takes priority.
        dataPath = intent.getData().getPath();
        if (dataPath == null) {
            showError("文件不存在--路径为空");
            return false;
        }
        byte[] buffer;
        ContentResolver resolver = getContentResolver();
        FileInputStream fis = null;
        try {
            AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(intent.getData(), "r");
            if (descriptor == null) {
                showError("无法读取文件");
                return false;
            }
            fis = descriptor.createInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] b = new byte[2048];
            int len;

            // Reads the whole file into memory in 2048-byte chunks, because the parsers take a
            // byte array.
            while ((len = fis.read(b)) > 0) {
                baos.write(b, 0, len);
            }
            fis.close();

            buffer = baos.toByteArray();
            baos.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            try { if (fis != null) fis.close(); } catch (Exception ignored) { }
            showError("无法读取文件");
            return false;
        }
        // Takes the text after the last separator: "/x/P12.SBE" gives "P12.SBE". A path with no
        // separator gives index -1, which keeps the whole string.
        int index = dataPath.lastIndexOf(File.separator);
        String fileName = dataPath.substring(index + 1);
        String displayName = queryDisplayName(intent.getData());
        if (displayName != null) {
            fileName = displayName;
        }
        // The match ignores case and has no dot, so any name ending in these letters counts. The
        // checks run in this order: sbe, then sss or pte, then mt3.
        if (fileName.toLowerCase().endsWith(TYPE_SBE)) {
            mType = RsDataType.SB;
            // Constructed outside the try, so its exceptions reach getIntentData's catch and not
            // this one.
            SbeDoc sbe = new SbeDoc(buffer);
            try{
                rsSbData = new RsSbData(sbe.toRsFileShowJson());
            }
            catch (Exception ex){
                ex.printStackTrace();
                showError("非标准格式声波数据");
                return false;
            }

        } else if (fileName.toLowerCase().endsWith(TYPE_SSS) || fileName.toLowerCase().endsWith(TYPE_PTE)) {
            mType = RsDataType.DC;
            try{
                // The file name is passed along with the bytes.
                SssDoc sss = new SssDoc(buffer, fileName);
                rsDcData = new RsDcData(sss.toRsFileShowJson());
            }
            catch (Exception ex){
                ex.printStackTrace();
                showError("非标准格式动测数据");
                return false;
            }

        } else if (fileName.toLowerCase().endsWith(TYPE_MT3)) {
            mType = RsDataType.MT3;
            try {
                MtData mt3 = new MtData(buffer, fileName);
                rsMtData = new RsMtData(mt3.toRsFileShowJson());
            }
            catch (Exception ex){
                ex.printStackTrace();
                showError("非标准格式动测数据");
                return false;
            }
        } else {
            mType = RsDataType.NO;
            showError("未知的后缀文件（" + fileName + "）");
            return false;
        }
        return true;
    }

    /**
     * Only content URIs are queried; any other scheme returns null and the path segment is kept.
     * Column 0 is DISPLAY_NAME because it is the only column in the projection, and finally closes
     * the cursor on every path.
     */
    private String queryDisplayName(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private View loadSbMenuView()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so the layout params are set by hand on the next line.
        View view = inflater.inflate(R.layout.layout_sb, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RadioGroup radioGroup = view.findViewById(R.id.radioButtonSb);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio id maps to one sonic display mode; other ids change nothing.
                switch (checkedId){
                    case R.id.radioButtonBfqx:
                        rsDataShowView.setSbShowType(RsDataShowView.SbShowType.BFQX);
                        break;
                    case R.id.radioButtonBlt:
                        rsDataShowView.setSbShowType(RsDataShowView.SbShowType.BLT);
                        break;
                    case R.id.radioButtonYxt:
                        rsDataShowView.setSbShowType(RsDataShowView.SbShowType.YXT);
                        break;
                }
            }
        });
        return view;
    }

    /**
     * Low-strain panel: two separate checkboxes each switch one display option on RsDataShowView.
     */
    private View loadDyMenuView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_dy, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CheckBox checkBoxJF = view.findViewById(R.id.checkBoxJF);
        checkBoxJF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rsDataShowView.setDyJF(isChecked);
            }
        });
        CheckBox checkBoxFX = view.findViewById(R.id.checkBoxFX);
        checkBoxFX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rsDataShowView.setDyFX(isChecked);
            }
        });
        return view;
    }

    /**
     * High-strain panel: one checkbox, forwarded to setGyFX.
     */
    private View loadGyMenuView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_gy, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CheckBox checkBoxFX = view.findViewById(R.id.checkBoxFX);
        checkBoxFX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rsDataShowView.setGyFX(isChecked);
            }
        });
        return view;
    }


    private void showError(String message){
        // The String overload of setData, which shows the error text in the area where data is
        // drawn.
        rsDataShowView.setData(message);
    }

    public static void close()
    {
        // Finishes whichever screen last ran findViews, if one was ever created.
        if(instance!= null) {
            instance.finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and finishes this instance.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Layout click handler that finishes this screen.
     */
    public void close(View v){
        finish();
    }

    public void test(View v){
    }

}
