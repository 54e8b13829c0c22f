/*
 * Computes the two delays of an acoustic tube measurement from user input and shows their sum.
 * calTubeDelay turns tube and transducer diameters and two sound velocities into the tube delay
 * t1. The user then builds a list of range–time pairs through addTrlData, and calSysDelay fits a
 * line to them to get the slope v and the system delay t0. Both results live in fields, so
 * whichever button runs last shows the total label t1+t0 using the other's latest value. Text
 * watchers renumber stored ranges when the start or gap changes, and DelayCalView is given the
 * list together with t0 and v to draw.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.TrlDataAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.views.DelayCalView;

import java.util.ArrayList;
import java.util.List;

public class SbDelayCalActivity extends BaseActivity {
    private EditText editTextTubeOutDia;    // 声测管外径
    private EditText editTextTubeInDia;     // 声测管内径
    private EditText editTextHnqOutDia;     // 换能器外径
    private EditText editTextTubeVel;       // 声测管声速
    private EditText editTextWaterVel;      // 水中声速
    private TextView textViewTubeDelay;     // 声测管延时

    private TextView textViewTotalDelay;    // 总延时 = 系统延时+声测管延时
    private TextView editTextSystem;        // 系统延时

    private EditText editTextStartTrl;      // 起始
    private EditText editTextTrlGap;        // 间距
    private TextView editTextTrlInput;      // 测距
    private EditText editTextTimeInput;     // 声时

    private DelayCalView delayCalView;
    private ListView listViewTrlDataList;
    private TrlDataAdapter trlDataAdapter;

    /**
     * Starts at the value the default inputs produce, the same figure recoveryParams writes into
     * the label.
     */
    private float t1 = 12.507f;      // 声测管延时
    /**
     * Zero until a successful fit in CalculateT0, so before that the total shown equals t1 alone.
     */
    private float t0 = 0.000f;      // 系统延时
    /**
     * Slope handed to DelayCalView even before any fit, for example when clearTrlData runs first.
     */
    private float v = 4.0f;         // 声时直线的斜率 = 混凝土的声速

    /**
     * The adapter and DelayCalView both receive this one list. It is only changed in place, so the
     * adapter stays bound to the current rows.
     */
    private final List<TrlData> trlDataList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb_delay_cal);

        // findViews must run first because initViews uses the views and the adapter it creates.
        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        super.findViews();

        this.editTextTubeOutDia = (EditText)findViewById(R.id.editTextTubeOutDia);
        this.editTextTubeInDia = (EditText)findViewById(R.id.editTextTubeInDia);
        this.editTextHnqOutDia = (EditText)findViewById(R.id.editTextHnqOutDia);
        this.editTextTubeVel = (EditText)findViewById(R.id.editTextTubeVel);
        this.editTextWaterVel = (EditText)findViewById(R.id.editTextWaterVel);
        this.textViewTubeDelay = (TextView)findViewById(R.id.textViewTubeDelay);

        this.textViewTotalDelay = (TextView)findViewById(R.id.textViewTotalDelay);
        this.editTextSystem = (TextView)findViewById(R.id.editTextSystem);

        this.editTextStartTrl = (EditText)findViewById(R.id.editTextStartTrl);
        this.editTextTrlGap = (EditText)findViewById(R.id.editTextTrlGap);
        this.editTextTrlInput = (TextView)findViewById(R.id.editTextTrlInput);
        this.editTextTimeInput = (EditText)findViewById(R.id.editTextTimeInput);

        this.listViewTrlDataList = (ListView)findViewById(R.id.listViewTrlDataList);
        this.delayCalView = (DelayCalView)findViewById(R.id.delayCalView);

        // The adapter wraps the same list object, so adding, clearing or renumbering rows followed
        // by notifyDataSetChanged is enough to refresh the ListView.
        this.trlDataAdapter = new TrlDataAdapter(this, trlDataList);
    }

    @Override
    public void initViews() {
        super.initViews();

        this.editTextTubeOutDia.setBackgroundColor(Color.TRANSPARENT);
        this.editTextTubeInDia.setBackgroundColor(Color.TRANSPARENT);
        this.editTextHnqOutDia.setBackgroundColor(Color.TRANSPARENT);
        this.editTextTubeVel.setBackgroundColor(Color.TRANSPARENT);
        this.editTextWaterVel.setBackgroundColor(Color.TRANSPARENT);
        this.textViewTubeDelay.setBackgroundColor(Color.TRANSPARENT);

        this.editTextStartTrl.setBackgroundColor(Color.TRANSPARENT);
        this.editTextTrlGap.setBackgroundColor(Color.TRANSPARENT);

        this.listViewTrlDataList.setAdapter(trlDataAdapter);

        this.editTextStartTrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the raw start text into the range field so the next addTrlData begins
                // from the new start. The text is not checked here; addTrlData checks it when it
                // parses.
                editTextTrlInput.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Renumbers the stored rows only when there are rows and both start and gap parse
                // to values above zero.
                if(trlDataList.size() == 0) return;

                int trlStart = getTrlStart();
                if(trlStart <= 0) return;

                int trlGap = getTrlGap();
                if(trlGap <= 0) return;

                int index = 0;
                for (TrlData trlData : trlDataList) {
                    // Row k gets start + k*gap. For example, start 100 and gap 50 give 100, 150,
                    // 200. Stored times are kept.
                    trlData.trl = index++ * trlGap + trlStart;
                    trlDataAdapter.notifyDataSetChanged();
                }
            }
        });

        // Same renumbering as the start watcher, but the range input field is left as it is.
        this.editTextTrlGap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(trlDataList.size() == 0) return;

                int trlStart = getTrlStart();
                if(trlStart <= 0) return;

                int trlGap = getTrlGap();
                if(trlGap <= 0) return;

                int index = 0;
                for (TrlData trlData : trlDataList) {
                    trlData.trl = index++ * trlGap + trlStart;
                    trlDataAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Parses as a double and truncates, so "12.9" gives 12. Empty or non-numeric text makes it
     * mark the field yellow and return -1. Callers reject any result of zero or below.
     */
    private int getTrlStart() {
        int trlStart;
        try{
            trlStart = (int) Double.parseDouble(editTextStartTrl.getText().toString());
            editTextStartTrl.setBackgroundColor(Color.TRANSPARENT);
            return trlStart;
        }catch(Exception ex){
            editTextStartTrl.setBackgroundColor(Color.YELLOW);
            return -1;
        }
    }

    @Override
    public void doKeyBack() {
        // Unlike sbDelayCalBack, this opens HomeActivity without finishing this activity.
        Intent intt = new Intent(this, HomeActivity.class);
        startActivity(intt);
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    public void sbDelayCalBack(View view) {
        Intent intt = new Intent(this, HomeActivity.class);
        startActivity(intt);
        this.finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    public void calTubeDelay(View view) {
        // Each field is parsed even after an earlier one fails, so every bad field is marked
        // yellow in one pass.
        boolean hasError = false;
        float tubeOutDia = 0f;
        try{
            tubeOutDia = Float.parseFloat(this.editTextTubeOutDia.getText().toString());
            this.editTextTubeOutDia.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            hasError = true;
            this.editTextTubeOutDia.setBackgroundColor(Color.YELLOW);
        }

        float tubeInDia = 0f;
        try{
            tubeInDia = Float.parseFloat(this.editTextTubeInDia.getText().toString());
            this.editTextTubeInDia.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            if(!hasError) hasError = true;
            this.editTextTubeInDia.setBackgroundColor(Color.YELLOW);
        }

        float hnqOutDia = 0f;
        try{
            hnqOutDia = Float.parseFloat(this.editTextHnqOutDia.getText().toString());
            this.editTextHnqOutDia.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            if(!hasError) hasError = true;
            this.editTextHnqOutDia.setBackgroundColor(Color.YELLOW);
        }

        float tubeVel = 0f;
        try{
            tubeVel = Float.parseFloat(this.editTextTubeVel.getText().toString());
            this.editTextTubeVel.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            if(!hasError) hasError = true;
            this.editTextTubeVel.setBackgroundColor(Color.YELLOW);
        }

        float waterVel = 0f;
        try{
            waterVel = Float.parseFloat(this.editTextWaterVel.getText().toString());
            this.editTextWaterVel.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            if(!hasError) hasError = true;
            this.editTextWaterVel.setBackgroundColor(Color.YELLOW);
        }

        // Range checks below need all five numbers, so any parse failure stops here. The
        // highlights stay as the only feedback.
        if(hasError) return;

        // Positivity is checked one field at a time, and only the first failing field gets a
        // toast.
        if(tubeOutDia <= 0f){
            Toast.makeText(this, "声测管外径要大于零", Toast.LENGTH_SHORT).show();
            this.editTextTubeOutDia.setBackgroundColor(Color.YELLOW);
            return;
        }
        if(tubeInDia <= 0f){
            Toast.makeText(this, "声测管内径要大于零", Toast.LENGTH_SHORT).show();
            this.editTextTubeInDia.setBackgroundColor(Color.YELLOW);
            return;
        }
        if(hnqOutDia <= 0f){
            Toast.makeText(this, "换能器外径要大于零", Toast.LENGTH_SHORT).show();
            this.editTextHnqOutDia.setBackgroundColor(Color.YELLOW);
            return;
        }
        if(tubeVel <= 0f){
            Toast.makeText(this, "声测管声速要大于零", Toast.LENGTH_SHORT).show();
            this.editTextTubeVel.setBackgroundColor(Color.YELLOW);
            return;
        }
        if(waterVel <= 0f){
            Toast.makeText(this, "水的声速要大于零", Toast.LENGTH_SHORT).show();
            this.editTextWaterVel.setBackgroundColor(Color.YELLOW);
            return;
        }

        // The wall thickness (outer minus inner) and the water gap (inner minus transducer) must
        // both be positive, or the path terms below would be zero or negative.
        if(tubeOutDia <= tubeInDia){
            this.editTextTubeOutDia.setBackgroundColor(Color.YELLOW);
            Toast.makeText(this, "声测管外径要大于内径", Toast.LENGTH_SHORT).show();
            this.editTextTubeInDia.setBackgroundColor(Color.YELLOW);
            return;
        }
        if(hnqOutDia >= tubeInDia){
            this.editTextHnqOutDia.setBackgroundColor(Color.YELLOW);
            Toast.makeText(this, "换能器外径要小于声测管内径", Toast.LENGTH_SHORT).show();
            return;
        }

        // Water path over water velocity plus wall path over tube velocity. Defaults: (48-30)/1.48
        // + (50-48)/5.8 ≈ 12.162 + 0.345 = 12.507.
        t1 = ((tubeInDia - hnqOutDia) / waterVel) + ((tubeOutDia - tubeInDia) / tubeVel);

        // Shown rounded to one decimal, so 12.507 appears as 12.5. The total adds the current t0.
        this.textViewTubeDelay.setText(String.format("%.1f", t1));
        this.textViewTotalDelay.setText(String.format("%.1f us", t1+t0));
    }

    public void recoveryParams(View view) {
        this.editTextTubeOutDia.setText("50.0");
        this.editTextTubeInDia.setText("48.0");
        this.editTextHnqOutDia.setText("30.0");
        this.editTextTubeVel.setText("5.800");
        this.editTextWaterVel.setText("1.480");

        this.editTextTubeOutDia.setBackgroundColor(Color.TRANSPARENT);
        this.editTextTubeInDia.setBackgroundColor(Color.TRANSPARENT);
        this.editTextHnqOutDia.setBackgroundColor(Color.TRANSPARENT);
        this.editTextTubeVel.setBackgroundColor(Color.TRANSPARENT);
        this.editTextWaterVel.setBackgroundColor(Color.TRANSPARENT);

        // Only the label is reset. Field t1 keeps its last computed value, and totals use that
        // value until calTubeDelay runs again.
        this.textViewTubeDelay.setText("12.507");
    }

    public void addTrlData(View view) {
        // The gap is checked first because it is needed to advance the range field after the row
        // is stored.
        int gap = getTrlGap();
        if(gap <= 0) return;

        // 把测距现有值加入list，然后设置为现有值+间距
        int trl = 0;
        try{
            // The range is truncated to an int the same way as in getTrlStart.
            trl = (int) Double.parseDouble(editTextTrlInput.getText().toString());
            editTextTrlInput.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            editTextTrlInput.setBackgroundColor(Color.YELLOW);
            return;
        }

        float time = 0f;
        try{
            time = (float) Double.parseDouble(editTextTimeInput.getText().toString());
            editTextTimeInput.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            editTextTimeInput.setBackgroundColor(Color.YELLOW);
            return;
        }
        // Zero or negative values are accepted here. calculate drops them before fitting.
        trlDataList.add(new TrlData(trl, time));
        trlDataAdapter.notifyDataSetChanged();

        // Range 100 with gap 50 leaves 150 ready for the next reading, and the time field is
        // emptied for new input.
        editTextTrlInput.setText("" + (trl+gap));
        editTextTimeInput.setText("");
    }

    /**
     * Same parse-and-truncate rule as getTrlStart, marking the gap field yellow and returning -1
     * on bad text.
     */
    private int getTrlGap() {
        int gap;
        try{
            gap = (int) Double.parseDouble(editTextTrlGap.getText().toString());
            editTextTrlGap.setBackgroundColor(Color.TRANSPARENT);
            return gap;
        } catch(Exception ex){
            editTextTrlGap.setBackgroundColor(Color.YELLOW);
            return -1;
        }
    }

    public void clearTrlData(View view) {
        trlDataList.clear();
        trlDataAdapter.notifyDataSetChanged();
        // Redraws with the empty list. t0 and v keep their last values.
        delayCalView.setTrlData(trlDataList, t0, v);
    }

    public void calSysDelay(View view) {
        // Counts raw rows. calculate checks again after dropping rows with a non-positive range or
        // time.
        if(trlDataList.size() < 2){
            ToastUtil.showDarkToast(this, "【测距-声时】有效数据量不足");
            return;
        }
        calculate();

        // Runs even if calculate returned early, passing t0 and v as they currently stand.
        delayCalView.setTrlData(trlDataList, t0, v);

        this.textViewTotalDelay.setText(String.format("%.1f us", t1+t0));
    }

    /**
     * One stored row: a range and the sound time measured at it.
     */
    public class TrlData {
        public int trl;     // 距离
        public float time;  // 时间的单位是 us（10的负6次方）

        public TrlData(int trl, float time) {
            this.trl = trl;
            this.time = time;
        }
    }

    private void calculate() {
        // Sized for all rows, but only the first i entries are filled and passed on.
        float [] trl = new float[trlDataList.size()];
        float [] time = new float[trlDataList.size()];
        int i = 0;
        for(int index = 0; index < trlDataList.size(); index++) {
            // Keeps only rows where both range and time are positive, packing them to the front of
            // the arrays.
            if((trlDataList.get(index).trl > 0) && (trlDataList.get(index).time > 0)){
                trl[i] = trlDataList.get(index).trl;
                time[i] = trlDataList.get(index).time;
                i++;
            }
        }
        if(i < 2){
            ToastUtil.showDarkToast(this, "【测距-声时】有效数据量不足");
            return;
        }

        CalculateT0(trl, time, i);

        // If CalculateT0 skipped the fit, this shows the t0 left from before.
        this.editTextSystem.setText(String.format("%.1f", t0));
    }

    // 对测距-声时做线性回归：斜率为声速 v，声时轴截距为系统延时 t0
    private void CalculateT0(float trl[], float time[], int count) {
        if(count < 2) return;

        float sum_l = 0;
        float sum_t = 0;

        double sum_l_t_error_product = 0;
        double sum_t_error_sq = 0;

        for(int index = 0; index < count; index++) {
            sum_l += trl[index];
            sum_t += time[index];
        }

        // Means of range and time, used to centre each point before summing deviations.
        float average_l = sum_l / count;
        float average_t = sum_t / count;

        for(int index = 0; index < count; index++) {
            // Cross deviations and the time variance are summed in double, although the means are
            // float.
            sum_l_t_error_product += (trl[index] - average_l) * (time[index] - average_t);
            sum_t_error_sq += (time[index] - average_t) * (time[index] - average_t);
        }
        // If every time is equal, there is no slope. v and t0 keep their previous values.
        if(sum_t_error_sq == 0 ) return;

        // Range per unit time. Points (100, 30) and (200, 55) have means 150 and 42.5, giving sums
        // 1250 and 312.5, so v = 4.
        v = (float) (sum_l_t_error_product / sum_t_error_sq);
        // Time where the line reaches range zero. With the example above: 42.5 - 150/4 = 5.
        t0 = average_t - (average_l / v);
    }
}
