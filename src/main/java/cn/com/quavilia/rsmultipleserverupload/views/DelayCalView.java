/*
 * Plots measured (time, trl) pairs as a scatter chart with a fitted line l = v·(t − t0), and
 * prints t0 in the lower right. setTrlData stores the points and fit values, rounds both axis
 * maxima up past the largest value and asks for a redraw. onDraw then maps microseconds to x and
 * millimetres to y from those maxima, keeping GAP pixels of margin. Until setTrlData has supplied
 * at least two points, only the background is drawn.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.SbDelayCalActivity;

import java.util.List;

public class DelayCalView extends View {


    /**
     * Set only through setTrlData and null until then; the guard in onDraw relies on that.
     */
    private List<SbDelayCalActivity.TrlData> trlData;
    /**
     * Axis maxima after rounding. Both stay zero until setTrlData runs, which holds back all chart
     * drawing.
     */
    private int maxTrl = 0;
    private int maxTime = 0;
    //绘图所用的画笔
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Intercept time t0 (us) and slope v (mm per us) of the fitted line l = v·(t − t0).
     */
    private float t0;
    private float v;

    //GAP定义，坐标轴与绘图边界的间距，单位像素
    private final int GAP = 60;

    public DelayCalView(Context context) {
        super(context);
    }

    public DelayCalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayCalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DelayCalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init() {
        linePaint.setAntiAlias(true);
    }

    //数据源，设置原始数据源
    public void setTrlData(List<SbDelayCalActivity.TrlData> trlData, float t0, float v) {
        this.trlData = trlData;
        this.t0 = t0;
        this.v=v;
        //通过数据计算得到最大值
        maxTrl = 0;
        // This local float shadows the field, so fractional times are compared exactly; the
        // rounded result goes into the field below.
        float maxTime = 0;
        for (SbDelayCalActivity.TrlData data : trlData) {
            if (maxTrl < data.trl) {
                maxTrl = data.trl;
            }
            if (maxTime < data.time) {
                maxTime = data.time;
            }
        }
        // Rounds up to the next multiple of 100 strictly above the maximum: 250 becomes 300 and
        // 300 becomes 400, so the top point never sits on the axis end. The time is cut to int
        // before dividing, e.g. 437.5 → 437 → 500.
        maxTrl = (maxTrl / 100 + 1) * 100;
        this.maxTime = ((int) maxTime / 100 + 1) * 100;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.solid_light_back_color));
        // The order of tests matters: maxTrl is zero before setTrlData, so trlData.size() is never
        // reached while the list is null. Paint settings are reset here on every frame because the
        // end of this method leaves another colour, alignment and text size.
        if (maxTrl > 0 && maxTime > 0 && trlData.size() >= 2) {

            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(3);
            //设置标尺的字体大小
            linePaint.setTextSize(24);

            //设置xy的单位长度对应的像素
            linePaint.setTextAlign(Paint.Align.CENTER);
            // Pixels per microsecond over the usable width. The axis line itself runs on to width
            // − GAP/2 to leave room for the arrow head.
            float xUnit = (getWidth() - GAP * 2) / (float) maxTime;
            //绘制X轴
            //横线
            canvas.drawLine(GAP, getHeight() - GAP, getWidth() - GAP / 2, getHeight() - GAP, linePaint);
            //箭头
            int JIAN_Y = 9;//坐标轴箭头边长9个像素
            int JIAN_X = 9;//坐标轴箭头边长9个像素
            canvas.drawLine(getWidth() - GAP / 2, getHeight() - GAP, getWidth() - GAP / 2 - JIAN_X, getHeight() - GAP - JIAN_Y, linePaint);
            canvas.drawLine(getWidth() - GAP / 2, getHeight() - GAP, getWidth() - GAP / 2 - JIAN_X, getHeight() - GAP + JIAN_Y, linePaint);

            //绘制标尺
            for (int i = 50; i <= maxTime; i += 50) {
                // Minor ticks every 50 units and taller labelled ticks every 200. With maxTime
                // 500, ticks fall at 50…500 and only 200 and 400 carry labels.
                if (i % 200 == 0) {
                    canvas.drawLine(i * xUnit + GAP, getHeight() - GAP, i * xUnit + GAP, getHeight() - GAP - 8, linePaint);
                    canvas.drawText("" + i, i * xUnit + GAP, getHeight() - GAP / 2, linePaint);
                } else {
                    canvas.drawLine(i * xUnit + GAP, getHeight() - GAP, i * xUnit + GAP, getHeight() - GAP - 8 / 2f, linePaint);
                }
            }
            canvas.drawText("t(us)", getWidth() - GAP / 2, getHeight() - GAP - 16, linePaint);

            Paint.FontMetrics fm = linePaint.getFontMetrics();
            float height = fm.descent - fm.ascent;
            //绘制Y轴
            linePaint.setTextAlign(Paint.Align.RIGHT);
            float yUnit = (getHeight() - GAP * 2) / (float) maxTrl;
            //竖线
            canvas.drawLine(GAP, getHeight() - GAP, GAP, GAP / 2, linePaint);
            //箭头
            canvas.drawLine(GAP, GAP / 2, GAP - JIAN_X, GAP / 2 + JIAN_Y, linePaint);
            canvas.drawLine(GAP, GAP / 2, GAP + JIAN_X, GAP / 2 + JIAN_Y, linePaint);
            //刻度
            for (int i = 50; i <= maxTrl; i += 50) {
                if (i % 200 == 0) {
                    canvas.drawLine(GAP, getHeight() - GAP - i * yUnit, GAP + 8, getHeight() - GAP - i * yUnit, linePaint);
                    // Right-aligned labels end 2px left of the axis. Adding a quarter of the font
                    // height lowers the baseline so the text sits about level with its tick.
                    canvas.drawText("" + i, GAP - 2, getHeight() - GAP - i * yUnit + height / 4, linePaint);
                } else {
                    canvas.drawLine(GAP, getHeight() - GAP - i * yUnit, GAP + 8 / 2f, getHeight() - GAP - i * yUnit, linePaint);
                }
            }
            linePaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("l(mm)", GAP + 16, GAP / 2 + 16, linePaint);


            linePaint.setStrokeWidth(2);
            //绘制经过t0点的拟合直线
            if(t0>=0) {
                canvas.drawLine(t0 * xUnit+ GAP, getHeight() - GAP, getWidth() - GAP, getHeight() - GAP - v*(maxTime-t0)*yUnit, linePaint);
            }
            else
            {
                canvas.drawLine(GAP,getHeight()-GAP-v*(0-t0)*yUnit,getWidth()-GAP,getHeight()-GAP-v*(maxTime-t0)*yUnit,linePaint);
            }
            //绘制点数据
            linePaint.setColor(Color.BLUE);
            for (SbDelayCalActivity.TrlData data : trlData) {
                // Each sample is a filled circle of radius 6px. y grows upward from the bottom
                // margin, hence the subtraction from the height.
                canvas.drawCircle(data.time * xUnit + GAP, getHeight() - GAP - data.trl * yUnit, 6f, linePaint);
            }

            //显示数值信息
            linePaint.setTextSize(36);
            linePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("t0=%.1fus", t0), getWidth() - GAP, getHeight() - 2 * GAP, linePaint);

        }
    }

}
