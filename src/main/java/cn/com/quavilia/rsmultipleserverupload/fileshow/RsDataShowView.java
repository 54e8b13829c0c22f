/*
 * Renders test records on a dark custom View: per-channel strain waveforms (RsDcData), one section
 * of acoustic data in three modes (RsSbData), stacked curves with gradient panels (RsMtData), a
 * text summary of each, or an error line. A caller passes the parent size to setParentSize, loads
 * a record through one of the setData overloads, and switches tabs with setPageIndex. setData and
 * setPageIndex pick a Status and a content height. changeViewHeight stores that height for
 * onMeasure and writes it into the layout params, and onDraw dispatches on the Status to a drawing
 * routine. All routines share one Paint set up through initPaint, one reusable Path and the Canvas
 * captured at the start of onDraw.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.com.quavilia.rsmultipleserverupload.utils.RsMath;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;

/**
 * Call order matters: setParentSize should run before setData, otherwise parent-sized pages get
 * height 0 and the curve panels keep their 400/200 defaults. The view must already hold layout
 * params, because every height change writes into getLayoutParams().
 */
public class RsDataShowView extends View {

    private final String TAG = "RsDataShowView测试";
    /**
     * Selects what onDraw renders. It starts as EMPTY and is changed by the setData overloads and
     * setPageIndex. drawSbYxt and drawSbBfqx also switch it to ERROR through setData(String) when
     * a section cannot be drawn.
     */
    private Status mCurrentStatus;

    private RsDcData mRsDcData;
    private RsSbData mRsSbData;
    private RsMtData mRsMtData;
    private RsJzData mRsJzData;

    /*…………………………………………方便重复调用的一些数据 start…………………………………………*/
    /*…………………………………………存放所有的绘图参数 start…………………………………………*/
    private DcParam mGyParam;
    /**
     * Per-mode layout holders: mGyParam (above) sizes both strain waveform routines and holds
     * their flags, mSbParam covers the acoustic modes and the selected section, and mMtParam
     * covers the curve blocks and which of them is shown.
     */
    private SbParam mSbParam;
    private MtParam mMtParam;
    /*…………………………………………存放所有的绘图参数 end…………………………………………*/
    private final int NULL_INT_VALUE = Integer.MIN_VALUE;
    private final int BACK_COLOR = Color.parseColor("#2C2C2C");
    private final int ERROR_COLOR = Color.parseColor("#FF0000");
    private final int DASH_LINE_COLOR = Color.parseColor("#D3D3D3");
    private final int WAVE_COLOR = Color.parseColor("#B3EE3A");
    private final int DELTA_COLOR = Color.parseColor("#20B2AA");
    private final int RECT_COLOR = Color.parseColor("#FFFFF0");
    private final int RULE_COLOR = Color.parseColor("#FFFFF0");
    private final int TITTLE_TEXT_COLOR = Color.parseColor("#FFFFFF");
    private final int NORMAL_TEXT_COLOR = Color.parseColor("#D3D3D3");
    /**
     * Single shared paint: each drawing step reconfigures it through initPaint just before use, so
     * settings left by one routine carry into the next unless they are set again.
     */
    private Paint mPaint = new Paint();
    /**
     * Kept separate so initPaint never changes it; every dashed centre line and panel midline
     * draws with it.
     */
    private Paint mPaintDash = new Paint();//绘制虚线的画笔
    /**
     * Valid only during onDraw; the draw helpers read this field instead of taking a canvas
     * argument, so they must be called from onDraw.
     */
    private Canvas mCanvas = null;
    /**
     * Built point by point, drawn, then reset; a missed reset would join the next curve onto the
     * previous one.
     */
    private Path mPathLine = new Path();//绘制波形线的公用Path
    /**
     * Dedicated paths for the two curves of drawSbBfqx, which are built in the same loop and drawn
     * afterwards, so they cannot share mPathLine.
     */
    private Path mVPathLine = new Path();
    private Path mAPathLine = new Path();
    private final int TEXT_SIZE = 32;
    private final int RULE_TEXT_SIZE = 24;
    /**
     * Vertical step between text rows; the 40 is overwritten in initParams with the font height at
     * TEXT_SIZE.
     */
    private int ROW_HEIGHT = 40;
    /**
     * Font metrics captured at TEXT_SIZE; subtracting (bottom + top) / 2 from a centre y gives a
     * baseline that places the glyphs vertically centred on that y.
     */
    private Paint.FontMetrics mMetricsDepth = null;
    private int mParentViewWidth;
    private int mParentViewHeight;
    /**
     * Height reported by onMeasure; set only through changeViewHeight.
     */
    private int mViewHeight;
    private String mErrorMessage;


    /*…………………………………………方便重复调用的一些数据 end…………………………………………*/

    public RsDataShowView(Context context) {
        // All four constructors run the same initialisation: EMPTY status, no records, zero sizes,
        // fresh parameter holders and the paints from initParams.
        super(context);
        mCurrentStatus = Status.EMPTY;
        mErrorMessage = null;
        mParentViewHeight = mParentViewWidth = mViewHeight = 0;
        mRsDcData = null;
        mRsSbData = null;
        mRsMtData = null;
        mRsJzData = null;
        mGyParam = new DcParam();
        mSbParam = new SbParam();
        mMtParam = new MtParam();
        initParams();
    }

    public RsDataShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCurrentStatus = Status.EMPTY;
        mErrorMessage = null;
        mParentViewHeight = mParentViewWidth = mViewHeight = 0;
        mRsDcData = null;
        mRsSbData = null;
        mRsMtData = null;
        mRsJzData = null;
        mGyParam = new DcParam();
        mSbParam = new SbParam();
        mMtParam = new MtParam();
        initParams();
    }

    public RsDataShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCurrentStatus = Status.EMPTY;
        mErrorMessage = null;
        mParentViewHeight = mParentViewWidth = mViewHeight = 0;
        mRsDcData = null;
        mRsSbData = null;
        mRsMtData = null;
        mRsJzData = null;
        mGyParam = new DcParam();
        mSbParam = new SbParam();
        mMtParam = new MtParam();
        initParams();
    }

    public RsDataShowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mCurrentStatus = Status.EMPTY;
        mErrorMessage = null;
        mParentViewHeight = mParentViewWidth = mViewHeight = 0;
        mRsDcData = null;
        mRsSbData = null;
        mRsMtData = null;
        mRsJzData = null;
        mGyParam = new DcParam();
        mSbParam = new SbParam();
        mMtParam = new MtParam();
        initParams();
    }

    /**
     * The shared paint is set to TEXT_SIZE before the metrics are read, so ROW_HEIGHT and
     * mMetricsDepth reflect 32-pixel text.
     */
    private void initParams() {
        mPaint.setAntiAlias(true);
        initPaint(Paint.Style.STROKE, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
        mMetricsDepth = mPaint.getFontMetrics();
        ROW_HEIGHT = (int) (mMetricsDepth.bottom - mMetricsDepth.top);
        mPaintDash.setAntiAlias(true);
        mPaintDash.setStyle(Paint.Style.FILL);
        mPaintDash.setColor(DASH_LINE_COLOR);
        // Dash pattern: 10 pixels drawn, then 5 skipped, starting at phase 0.
        PathEffect effects = new DashPathEffect(new float[]{10, 5}, 0);//画虚线
        mPaintDash.setPathEffect(effects);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Stored before dispatch because the helpers read mCanvas. The background fill clears
        // whatever the previous status drew.
        mCanvas = canvas;
        canvas.drawColor(BACK_COLOR);
        switch (mCurrentStatus) {
            case EMPTY:
                break;
            case ERROR:
                initPaint(Paint.Style.FILL, ERROR_COLOR, Paint.Align.LEFT, 2, TEXT_SIZE);
                // Red text placed one row down from the top, 8 pixels in.
                mCanvas.drawText(mErrorMessage, 8, ROW_HEIGHT, mPaint);
                break;
            case DC_WAVES:
                // The record's own flag chooses the plot: drawRsGyWaves draws plain curves, and
                // drawRsDyWaves adds the optional transform and the wave head and reflection
                // markers.
                if (mRsDcData.IsHighStrainTest) {
                    //高应变
                    drawRsGyWaves();
                } else {
                    drawRsDyWaves();
                }
                break;
            case DC_FILE_INFO:
                drawRsDcFileInfo();
                break;
            case MT3:
                drawRsMtWaves();
                break;
            case MT3_FILE_INFO:
                drawRsMtFileInfo();
                break;
            case SB:
                drawRsSbWaves();
                break;
            case SB_FILE_INFO:
                drawRsSbFileInfo();
                break;
        }
    }

    /**
     * Updates only the properties whose argument is not a "keep" value. For style and align that
     * is null; for the numbers it is NULL_INT_VALUE (Integer.MIN_VALUE). Every call in this class
     * passes all five values.
     */
    private void initPaint(Paint.Style style, int color, Paint.Align align, int strokeWidth, float textSize) {
        if (style != null) {
            mPaint.setStyle(style);
        }
        if (color != NULL_INT_VALUE) {
            mPaint.setColor(color);
        }
        if (align != null) {
            mPaint.setTextAlign(align);
        }
        if (strokeWidth != NULL_INT_VALUE) {
            mPaint.setStrokeWidth(strokeWidth);
        }

        // textSize is a float; Integer.MIN_VALUE is a power of two and converts to float exactly,
        // so the sentinel comparison still matches.
        if (textSize != NULL_INT_VALUE) {
            mPaint.setTextSize(textSize);
        }
    }

    /**
     * Lays out one block per shown curve. Each block is a wave panel of waveHeight, a gap of
     * rectGap and a gradient panel of deltaHeight, spanning from lefGap to the width minus rigGap.
     * The right margin holds the titles.
     */
    private void drawRsMtWaves() {
        if (mRsMtData == null) return;

        int left = mMtParam.lefGap;
        int right = mParentViewWidth - mMtParam.rigGap;
        int top;
        int bottom;
        switch (mMtParam.showType) {
            case ALL:
                // With the defaults (topGap 40, waveHeight 400, rectGap 20, deltaHeight 200), the
                // first block spans y 40 to 660.
                top = mMtParam.topGap;
                bottom = mMtParam.topGap
                        + mMtParam.waveHeight
                        + mMtParam.rectGap
                        + mMtParam.deltaHeight;
                Rect preSiglRect = new Rect(left, top, right, bottom);
                drawRsMtSingleWave(mRsMtData.Z, "垂 直", mRsMtData.dZ, preSiglRect);

                // Each later block starts topGap below the previous bottom. With the defaults the
                // second spans 700 to 1320 and the third 1360 to 1980; adding botGap 30 gives the
                // 2010 height that setMtShowType(0) sets.
                top = preSiglRect.bottom + mMtParam.topGap;
                bottom = preSiglRect.bottom
                        + mMtParam.topGap
                        + mMtParam.waveHeight
                        + mMtParam.rectGap
                        + mMtParam.deltaHeight;
                preSiglRect = new Rect(left, top, right, bottom);
                drawRsMtSingleWave(mRsMtData.T, "总 量", mRsMtData.dT, preSiglRect);

                top = preSiglRect.bottom + mMtParam.topGap;
                bottom = preSiglRect.bottom
                        + mMtParam.topGap
                        + mMtParam.waveHeight
                        + mMtParam.rectGap
                        + mMtParam.deltaHeight;
                preSiglRect = new Rect(left, top, right, bottom);
                drawRsMtSingleWave(mRsMtData.H, "水 平", mRsMtData.dH, preSiglRect);
                break;
            case X:
                // The single-curve modes reuse the first block's position, so the block sits at
                // the top of a parent-height view.
                top = mMtParam.topGap;
                bottom = mMtParam.topGap
                        + mMtParam.waveHeight
                        + mMtParam.rectGap
                        + mMtParam.deltaHeight;
                preSiglRect = new Rect(left, top, right, bottom);
                drawRsMtSingleWave(mRsMtData.Z, "垂 直", mRsMtData.dZ, preSiglRect);
                break;
            case T:
                top = mMtParam.topGap;
                bottom = mMtParam.topGap
                        + mMtParam.waveHeight
                        + mMtParam.rectGap
                        + mMtParam.deltaHeight;
                preSiglRect = new Rect(left, top, right, bottom);
                drawRsMtSingleWave(mRsMtData.T, "总 量", mRsMtData.dT, preSiglRect);
                break;
            case H:
                top = mMtParam.topGap;
                bottom = mMtParam.topGap
                        + mMtParam.waveHeight
                        + mMtParam.rectGap
                        + mMtParam.deltaHeight;
                preSiglRect = new Rect(left, top, right, bottom);
                drawRsMtSingleWave(mRsMtData.H, "水 平", mRsMtData.dH, preSiglRect);
                break;
        }
    }

    /**
     * Draws one block inside waveRect. The upper panel plots waveData and the lower panel plots
     * stepData, each scaled to its own min–max range with 10 pixels kept free at top and bottom.
     */
    private void drawRsMtSingleWave(int[] waveData, String tittle, int[] stepData, Rect waveRect) {

        // The upper panel is the top waveHeight pixels of the block; the lower panel starts
        // rectGap below it and is deltaHeight tall.
        Rect waveRearRect = new Rect(waveRect.left, waveRect.top, waveRect.right, waveRect.top + mMtParam.waveHeight);
        Rect deltaRear = new Rect(waveRearRect.left
                , waveRearRect.bottom + mMtParam.rectGap
                , waveRearRect.right
                , waveRearRect.bottom + mMtParam.rectGap + mMtParam.deltaHeight);
        //绘制右侧标题
        initPaint(Paint.Style.FILL, TITTLE_TEXT_COLOR, Paint.Align.CENTER, 3, TEXT_SIZE);
        // Titles are centred in the right margin, rigGap / 2 past the panel edge, at the panel's
        // vertical centre.
        mCanvas.drawText(tittle, waveRearRect.right + mMtParam.rigGap / 2f, waveRearRect.centerY(), mPaint);
        //绘制外框
        initPaint(Paint.Style.STROKE, RECT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
        int centerWaveY = waveRearRect.centerY();
        mCanvas.drawRect(waveRearRect, mPaint);
        mCanvas.drawLine(waveRearRect.left, centerWaveY, waveRearRect.right, centerWaveY, mPaintDash);

        initPaint(Paint.Style.STROKE, WAVE_COLOR, Paint.Align.LEFT, 4, TEXT_SIZE);
        float maxWaveValue[] = null;
        // Returns {max, min} with both seeded at 0, so the range always includes zero; an empty
        // array gives {0, 0}.
        maxWaveValue = getMaxValue(waveData);
        float waveValueHeightRate = 0;
        if (maxWaveValue[0] == 0 && maxWaveValue[1] == 0) {
            waveValueHeightRate = 0;
        } else {
            //数值范围对应的像素比率，上下各留10像素
            waveValueHeightRate = (waveRearRect.height() - 20) / (maxWaveValue[0] - maxWaveValue[1]);
        }
        float itWidth = 0;
        if (waveData.length > 0) {
            // Samples are spread evenly across the panel width; the length check avoids a division
            // by zero.
            itWidth = (float) waveRearRect.width() / waveData.length;
        } else itWidth = 0;

        for (int i = 0; i < waveData.length; i++) {
            if (i == 0) {
                // The array is drawn back to front, with the last element at the left edge. x
                // starts at mMtParam.lefGap, which equals waveRect.left as laid out by
                // drawRsMtWaves.
                mPathLine.moveTo(mMtParam.lefGap + i * itWidth, waveRearRect.bottom - 10 - (waveData[waveData.length - i - 1] - maxWaveValue[1]) * waveValueHeightRate);
            } else {
                mPathLine.lineTo(mMtParam.lefGap + i * itWidth, waveRearRect.bottom - 10 - (waveData[waveData.length - i - 1] - maxWaveValue[1]) * waveValueHeightRate);
            }
        }

        // Reset right after drawing so the gradient curve below starts a new path.
        mCanvas.drawPath(mPathLine, mPaint);
        mPathLine.reset();


        //绘制底部刻度
        initPaint(Paint.Style.FILL, RULE_COLOR, Paint.Align.CENTER, 1, RULE_TEXT_SIZE);
        // Ruler along the panel bottom, counted in samples. Every 5th position gets an 8-pixel
        // tick and every 20th a 14-pixel tick with a label; position 0 is skipped. Because the
        // curve is reversed, the tick at j sits under element length - j - 1.
        for (int j = 0; j < waveData.length; j++) {
            if (j != 0) {
                if (j % 20 == 0) {
                    mCanvas.drawLine(mMtParam.lefGap + j * itWidth, waveRearRect.bottom, mMtParam.lefGap + j * itWidth,
                            (waveRearRect.bottom - 14), mPaint);
                    // The label is distance times the position divided by 1000. drawRsMtFileInfo
                    // shows distance in mm, so this is the position in metres named by the L(m)
                    // caption.
                    mCanvas.drawText((mRsMtData.distance * j) / 1000 + "",
                            mMtParam.lefGap + j * itWidth, (waveRearRect.bottom - 18), mPaint);
                } else if (j % 5 == 0) {
                    mCanvas.drawLine(mMtParam.lefGap + j * itWidth, waveRearRect.bottom, mMtParam.lefGap + j * itWidth,
                            (waveRearRect.bottom - 8), mPaint);

                }
            }
        }
        initPaint(Paint.Style.FILL, RULE_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
        // Axis caption, right-aligned 8 pixels inside the panel and 60 pixels above its bottom,
        // clear of the tick labels.
        mCanvas.drawText("L(m)", waveRearRect.right - 8, waveRearRect.bottom - 60, mPaint);

        //绘制梯度区标题
        initPaint(Paint.Style.FILL, TITTLE_TEXT_COLOR, Paint.Align.CENTER, 3, TEXT_SIZE);
        // Same title placement as the upper panel, centred on the gradient panel.
        mCanvas.drawText("梯 度", deltaRear.right + mMtParam.rigGap / 2f, deltaRear.centerY(), mPaint);
        //绘制梯度外框
        initPaint(Paint.Style.STROKE, RECT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
        int centerDeltaY = deltaRear.centerY();
        mCanvas.drawRect(deltaRear, mPaint);
        mCanvas.drawLine(deltaRear.left, centerDeltaY, deltaRear.right, centerDeltaY, mPaintDash);


        float maxDeltaValue[] = null;
        // Scaled independently of the upper curve, using the same {max, min} rule and 10-pixel
        // margins.
        maxDeltaValue = getMaxValue(stepData);
        float deltaValueHeightRate = 0;
        if (maxDeltaValue[0] == 0 && maxDeltaValue[1] == 0) {
            deltaValueHeightRate = 0;
        } else {
            //数值范围对应的像素比率，上下各留10像素
            deltaValueHeightRate = (deltaRear.height() - 20) / (maxDeltaValue[0] - maxDeltaValue[1]);
        }

        float stepWidth;
        if (stepData.length > 0) {
            stepWidth = (float) deltaRear.width() / stepData.length;
        } else stepWidth = 0;
        initPaint(Paint.Style.STROKE, DELTA_COLOR, Paint.Align.LEFT, 4, TEXT_SIZE);
        // The loop starts at 1, so stepData[length - 1] is not plotted and the curve begins one
        // step in from the left edge. The y mapping runs downward from the top: larger values sit
        // lower, the reverse of the upper panel. Example: a panel 200 tall with range -10 to 30
        // gives 180 / 40 = 4.5 px per unit, so 30 lands at top + 190 and -10 at top + 10.
        for (int i = 1; i < stepData.length; i++) {
            if (i == 1) {
                mPathLine.moveTo(mMtParam.lefGap + i * stepWidth,
                        deltaRear.top + 10 + (stepData[stepData.length - i - 1] - maxDeltaValue[1]) * deltaValueHeightRate);
            } else {
                mPathLine.lineTo(mMtParam.lefGap + i * stepWidth,
                        deltaRear.top + 10 + (stepData[stepData.length - i - 1] - maxDeltaValue[1]) * deltaValueHeightRate);
            }
        }

        mCanvas.drawPath(mPathLine, mPaint);
        mPathLine.reset();

    }


    private void drawRsMtFileInfo() {
        if (mRsMtData == null) return;
        // Text rows start 8 pixels in, with the first baseline one text size down; each later row
        // moves down ROW_HEIGHT.
        float startX = 8, startY = 8 + TEXT_SIZE;
        initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
        mCanvas.drawText("桩号：" + mRsMtData.pileNo, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("孔号：" + mRsMtData.holeNo, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("流水号：" + mRsMtData.serialNo, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("测试时间：" + mRsMtData.testTime, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("仪器编号：" + mRsMtData.machineId + "(示例仪器)", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("上岗证：" + mRsMtData.jobNumber, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        // gpsValid equal to 1 selects the first status word; any other value selects the second.
        mCanvas.drawText("定位有效性：" + (mRsMtData.gpsValid == 1 ? "有效" : "无效") +
                        "（经度：" + mRsMtData.gpsLongitude + "，" + "纬度：" + mRsMtData.gpsLatitude + "）"
                , startX
                , startY
                , mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("测点总数：" + mRsMtData.pointMax, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("应测点数：" + mRsMtData.sureMax + "mm", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("采样步距：" + mRsMtData.distance + "mm", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        // direction 0 selects the first wording; any other value selects the second.
        mCanvas.drawText("测试方向：" + (mRsMtData.direction == 0 ? "向上" : "向下"), startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("平滑点数：" + (int) mRsMtData.smoothDots, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("标    高：" + mRsMtData.setHigh + "mm", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("积累误差：" + mRsMtData.deepMiss, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("脉 冲 数：" + mRsMtData.plus, startX, startY, mPaint);
    }

    /**
     * Records the parent box, resizes the view to the parent height and derives the curve panel
     * heights from it. It must run before the setData calls that size the view.
     */
    public void setParentSize(int parentViewWidth, int parentViewHeight) {
        mParentViewWidth = parentViewWidth;
        mParentViewHeight = parentViewHeight;
        changeViewHeight(mParentViewHeight);
        // The wave panel gets two thirds of what the vertical gaps leave, and the gradient panel
        // half of that. Example: parent height 1000 gives (1000 - 40 - 30 - 20) * 2 / 3 = 606
        // (integer division) and deltaHeight 303.
        mMtParam.waveHeight = (mParentViewHeight - mMtParam.topGap - mMtParam.botGap - mMtParam.rectGap) * 2 / 3;
        mMtParam.deltaHeight = mMtParam.waveHeight / 2;
    }

    /**
     * Maps a tab index to a page for the current record type, then repaints. In the strain states,
     * an index other than the handled one changes nothing but still triggers the repaint.
     */
    public void setPageIndex(int index) {
        switch (mCurrentStatus) {
            case DC_WAVES:
                // Index 1 is the summary page, which fits in the parent height.
                if (index == 1) {
                    changeViewHeight(mParentViewHeight);
                    mCurrentStatus = Status.DC_FILE_INFO;
                }
                break;
            case DC_FILE_INFO:
                // Index 0 restores the waveform page: one dcHeight band per channel plus the top
                // and bottom gaps.
                if (index == 0) {
                    //计算新的view的高度
                    changeViewHeight(mRsDcData.channelList.size() * mGyParam.dcHeight + mGyParam.topGap + mGyParam.botGap);
                    mCurrentStatus = Status.DC_WAVES;
                }
                break;
            case SB:
                // The summary tab follows the section tabs, so its index equals SectionCount. Any
                // other index selects a section without changing the height; drawRsSbWaves draws
                // nothing if that index is past the section list.
                if (index == mRsSbData.SectionCount) {
                    changeViewHeight(mParentViewHeight);
                    mCurrentStatus = Status.SB_FILE_INFO;
                } else {
                    mSbParam.sectionIndex = index;
                }
                break;
            case SB_FILE_INFO:
                // Leaving the summary returns to the acoustic page. The index is not used: the
                // selected section and show type are kept, and setSbShowType recomputes the height
                // for that mode.
                mCurrentStatus = Status.SB;
                setSbShowType(mSbParam.showType);
                break;
            case MT3:
                // Index 4 is the summary; 0 to 3 choose which curves are shown.
                if (index == 4) {
                    mCurrentStatus = Status.MT3_FILE_INFO;
                    changeViewHeight(mParentViewHeight);
                } else {
                    setMtShowType(index);
                }
                break;
            case MT3_FILE_INFO:
                // Leaving the summary applies the index directly. An index outside 0 to 3 keeps
                // the earlier show type and the parent height set for the summary.
                mCurrentStatus = Status.MT3;
                setMtShowType(index);
                break;
        }
        invalidate();
    }

    /**
     * 0 stacks all three blocks and needs a tall view; 1 to 3 show one block in a parent-height
     * view. Other values change nothing.
     */
    private void setMtShowType(int tabIndex) {
        switch (tabIndex) {
            case 0:
                mMtParam.showType = MtShowType.ALL;
                // With the defaults: (400 + 200 + 20) * 3 + 30 + 40 * 3 = 2010 pixels.
                changeViewHeight((mMtParam.waveHeight + mMtParam.deltaHeight + mMtParam.rectGap) * 3 + mMtParam.botGap + mMtParam.topGap * 3);
                break;
            case 1:
                mMtParam.showType = MtShowType.X;
                changeViewHeight(mParentViewHeight);
                break;
            case 2:
                mMtParam.showType = MtShowType.T;
                changeViewHeight(mParentViewHeight);
                break;
            case 3:
                mMtParam.showType = MtShowType.H;
                changeViewHeight(mParentViewHeight);
                break;
        }
    }

    /**
     * Switches to the error page showing msg, leaving the loaded records as they were. The
     * acoustic drawing routines also call it, which ends that draw pass and schedules another.
     */
    public void setData(String msg) {
        mCurrentStatus = Status.ERROR;
        mErrorMessage = msg;
        changeViewHeight(mParentViewHeight);
        invalidate();
    }

    /**
     * A null record returns to EMPTY at parent height; otherwise the view opens on the curves
     * page, sized for three stacked blocks. The show type is not reset here, so an earlier
     * single-curve choice still decides what drawRsMtWaves draws.
     */
    public void setData(RsMtData rsMtData) {
        mRsMtData = rsMtData;
        if (mRsMtData == null) {
            mCurrentStatus = Status.EMPTY;
            changeViewHeight(mParentViewHeight);
        } else {
            mCurrentStatus = Status.MT3;
            mRsMtData = rsMtData;
            changeViewHeight((mMtParam.waveHeight + mMtParam.deltaHeight + mMtParam.rectGap) * 3 + mMtParam.botGap + mMtParam.topGap * 3);
        }
        invalidate();
    }

    //应变波形
    private void drawRsDyWaves() {
        // Plots each channel in its own dcHeight band, optionally passed through RsMath.JiFen. It
        // adds wave head and reflection markers when the record has a positive velocity and the
        // channel a positive sample interval.
        if (mRsDcData == null) return;

        for (int i = 0; i < mRsDcData.channelList.size(); i++) {
            RsDcData.Channel channel = mRsDcData.channelList.get(i);
            short[] dataChannel = channel.ChannelData;
            // Band i starts at topGap + i * dcHeight; with the defaults channel 0 is centred at 30
            // + 200 = 230 and channel 1 at 630.
            float centerWaveY = mGyParam.topGap + i * mGyParam.dcHeight + mGyParam.dcHeight / 2f;
            initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.RIGHT, 1, TEXT_SIZE);
            // Right-aligned so the label ends at lefGap, leaving the band's plot area free.
            mCanvas.drawText("第 " + (i + 1) + " 锤 ",
                    mGyParam.lefGap,
                    centerWaveY - mMetricsDepth.bottom / 2f - mMetricsDepth.top / 2f,
                    mPaint);
            // A missing or empty channel gets a placeholder message instead of a plot, and the
            // loop moves on.
            if (dataChannel == null || dataChannel.length == 0) {
                initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
                mCanvas.drawText("  数据不够，无法展示",
                        mGyParam.lefGap,
                        centerWaveY - mMetricsDepth.bottom / 2f - mMetricsDepth.top / 2f,
                        mPaint);
                continue;
            }
            short[] zeradData = dataChannel;
            if (mGyParam.needJF) {
                // Applied only when needJF is set; a null result skips the channel after its label
                // has been drawn.
                zeradData = RsMath.JiFen(RsMath.isWp2HpiData(mRsDcData.MachineId), dataChannel, channel.SampleInterval, zeradData.length, mRsDcData.PileLength, channel.SignalType == 0);
                if (zeradData == null) continue;
            }
            // Holds {largest absolute value, index of its first occurrence}.
            short[] maxWaveData = getMaxValue(zeradData);
            // The peak amplitude fills half the band minus sideWidth; the +1 keeps the divisor
            // above zero. Example with the defaults: (200 - 30) / (339 + 1) = 0.5 px per unit, so
            // a peak of 339 sits 169.5 pixels from the centre line.
            float maxWaveHeight = ((mGyParam.dcHeight >> 1) - mGyParam.sideWidth) / (maxWaveData[0] + 1f);
            float itWidth = 0;
            if (zeradData.length > 0) {
                // Samples are spread across the full view width minus both margins, so each row is
                // filled whatever the sample count.
                itWidth = ((float) getWidth() - mGyParam.lefGap - mGyParam.rigGap) / zeradData.length;
                //画一条居中的虚线
                mCanvas.drawLine(mGyParam.lefGap, centerWaveY, getWidth() - mGyParam.rigGap, centerWaveY, mPaintDash);
                int waveStartIndex = mRsDcData.HeadIndex;
                //画实线波形
                initPaint(Paint.Style.STROKE, WAVE_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
                for (int j = 0; j < zeradData.length; j++) {
                    // needFX flips the polarity. When it is set, positive samples rise above the
                    // centre line; when it is clear, they fall below it.
                    if (mGyParam.needFX) {
                        if (j == 0) {
                            mPathLine.moveTo(mGyParam.lefGap + j * itWidth, centerWaveY - zeradData[j] * maxWaveHeight);
                        } else {
                            mPathLine.lineTo(mGyParam.lefGap + j * itWidth, centerWaveY - zeradData[j] * maxWaveHeight);
                        }
                    } else {
                        if (j == 0) {
                            mPathLine.moveTo(mGyParam.lefGap + j * itWidth, centerWaveY + zeradData[j] * maxWaveHeight);
                        } else {
                            mPathLine.lineTo(mGyParam.lefGap + j * itWidth, centerWaveY + zeradData[j] * maxWaveHeight);
                        }
                    }
                }
                mCanvas.drawPath(mPathLine, mPaint);
                // If the record's head index is 0 or less, the peak sample found above serves as
                // the wave head.
                mPathLine.reset();
                //波头索引无效时，使用最大值点作为波头
                if (waveStartIndex <= 0)
                    waveStartIndex = maxWaveData[1];

                //绘制波头线、理论反射线及两者之间的标记
                if (waveStartIndex > 0 && mRsDcData.PileVelocity > 0 && channel.SampleInterval > 0) {
                    initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
                    // PileLength (m) times 2000, over PileVelocity (m/s), times 1000 is the round
                    // trip in microseconds; dividing by SampleInterval (us) turns it into samples
                    // after the head. Example: length 10, velocity 4000, interval 20 gives 10 *
                    // 2000 / 4000 * 1000 / 20 = 250 samples, so a head at 100 puts the reflection
                    // at 350.
                    int waveReflectIndex = (int) (((mRsDcData.PileLength * 2000) / mRsDcData.PileVelocity * 1000) / channel.SampleInterval) + waveStartIndex;
                    // Vertical lines at the head and at the reflection, each spanning the band
                    // minus sideWidth at top and bottom.
                    mCanvas.drawLine(mGyParam.lefGap + waveStartIndex * itWidth, centerWaveY - (mGyParam.dcHeight >> 1) + mGyParam.sideWidth,
                            mGyParam.lefGap + waveStartIndex * itWidth, centerWaveY + (mGyParam.dcHeight >> 1) - mGyParam.sideWidth, mPaint);
                    mCanvas.drawLine(mGyParam.lefGap + waveReflectIndex * itWidth, centerWaveY - (mGyParam.dcHeight >> 1) + mGyParam.sideWidth,
                            mGyParam.lefGap + waveReflectIndex * itWidth, centerWaveY + (mGyParam.dcHeight >> 1) - mGyParam.sideWidth, mPaint);
                    // An 8-pixel bar along the lower band edge joins the two lines; the FILL style
                    // set above makes it solid.
                    mCanvas.drawRect(
                            mGyParam.lefGap + waveStartIndex * itWidth, centerWaveY + (mGyParam.dcHeight >> 1) - mGyParam.sideWidth,
                            mGyParam.lefGap + waveReflectIndex * itWidth, centerWaveY + (mGyParam.dcHeight >> 1) - mGyParam.sideWidth + 8, mPaint);
                }

                initPaint(Paint.Style.STROKE, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 2, TEXT_SIZE);


            }


        }
        // Leaves the shared paint in a 1-pixel stroke state after the loop.
        initPaint(Paint.Style.STROKE, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
    }

    /**
     * Toggles the JiFen transform for the non-high-strain plot and repaints. The height does not
     * change because the band count is the same.
     */
    public void setDyJF(boolean b) {
        mGyParam.needJF = b;
        invalidate();
    }

    /**
     * Writes the same needFX flag as setGyFX, so both strain plots share one polarity setting.
     */
    public void setDyFX(boolean b) {
        mGyParam.needFX = b;
        invalidate();
    }

    /**
     * A null record returns to EMPTY; otherwise the height grows with the channel count. Example:
     * 3 channels give 3 * 400 + 30 + 30 = 1260 pixels.
     */
    public void setData(RsDcData rsDcData) {
        mRsDcData = rsDcData;
        if (mRsDcData == null) {
            mCurrentStatus = Status.EMPTY;
            changeViewHeight(mParentViewHeight);
        } else {
            mCurrentStatus = Status.DC_WAVES;
            mRsDcData = rsDcData;
            changeViewHeight(mRsDcData.channelList.size() * mGyParam.dcHeight + mGyParam.topGap + mGyParam.botGap);
        }
        invalidate();
    }


    //显示桩号信息
    private void drawRsDcFileInfo() {
        if (mRsDcData == null) return;
        // Starts 32 pixels in, unlike the other summaries, with the first baseline one text size
        // down.
        float startX = 32, startY = 8 + TEXT_SIZE;
        initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
        mCanvas.drawText("桩号：" + mRsDcData.PileNo, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("流水号：" + mRsDcData.SerialNo, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("测试时间：" + mRsDcData.TestTime, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("仪器编号：" + mRsDcData.MachineId + "(示例仪器)", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("桩径：" + mRsDcData.PileDiameter+"mm", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("定位有效性：" + (mRsDcData.GpsIsValid ? "有效" : "无效") +
                        "（经度：" + mRsDcData.GpsLongitude + "，" + "纬度：" + mRsDcData.GpsLatitude + "）"
                , startX
                , startY
                , mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("砼强度：" + mRsDcData.ConcreteStrength, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("上岗证：" + mRsDcData.ShangGangZheng, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("桩长：" + mRsDcData.PileLength+"m", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("预设波速：" + mRsDcData.PileVelocity+"m/s", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("锤重：" + mRsDcData.HammerWeight+"kg", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("剖面截面积：" + mRsDcData.SectionArea + "㎡  剖面周长：" + mRsDcData.SectionCircum + "m  桩底截面积："+mRsDcData.BottomArea+"㎡", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("密度：" + mRsDcData.Density, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        //高应变参数
        mCanvas.drawText("其他：灵敏度=" + mRsDcData.SensorSensitive + "，传感器顶高=" + mRsDcData.LengthUnderSensor
                        + "，落锤高=" + mRsDcData.HammerDropHeight + "，贯入度=" + mRsDcData.DepthIn
                        + "，Jc=" + mRsDcData.Jc + "，Vs=" + mRsDcData.Vs
                , startX
                , startY
                , mPaint);
        // A blank row separates the record fields from the per-channel lines.
        startY += 2 * ROW_HEIGHT;

        StringBuilder stringBuilder = new StringBuilder();
        // One row per channel, with a placeholder for a null entry. The builder is cleared after
        // each row so the text does not accumulate.
        for (int i = 0; i < mRsDcData.channelList.size(); i++) {
            stringBuilder.append("第").append(i + 1).append("锤：");
            RsDcData.Channel channel = mRsDcData.channelList.get(i);
            if (channel == null) {
                stringBuilder.append("空");
            } else {
                stringBuilder.append("  采样时间 = ").append(channel.SampleTime)
                        .append(", 采样间隔 = ").append(channel.SampleInterval)
                        .append("us, 采样增益 = ").append(channel.SampleGain)
                        .append(", 采样长度 = ").append(channel.SampleLength).append("点")
                        .append(", 滤波频率 = ").append(channel.FilterFrequency)
                        .append("Hz");
            }
            mCanvas.drawText(stringBuilder.toString(), startX, startY, mPaint);
            startY += ROW_HEIGHT;
            stringBuilder.delete(0, stringBuilder.length());
        }
    }

    /**
     * Same band layout and scaling as drawRsDyWaves, but without the transform or the head
     * markers, and with a different label word on each band.
     */
    private void drawRsGyWaves() {
        if (mRsDcData == null) return;

        for (int i = 0; i < mRsDcData.channelList.size(); i++) {
            short[] dataChannel = mRsDcData.channelList.get(i).ChannelData;
            float centerWaveY = mGyParam.topGap + i * mGyParam.dcHeight + mGyParam.dcHeight / 2f;
            initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.RIGHT, 1, TEXT_SIZE);
            mCanvas.drawText("第 " + (i + 1) + " 道 ",
                    mGyParam.lefGap,
                    centerWaveY - mMetricsDepth.bottom / 2f - mMetricsDepth.top / 2f,
                    mPaint);
            if (dataChannel == null || dataChannel.length == 0) {
                initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
                mCanvas.drawText("  数据不够，无法展示",
                        mGyParam.lefGap,
                        centerWaveY - mMetricsDepth.bottom / 2f - mMetricsDepth.top / 2f,
                        mPaint);
                continue;
            }

            short[] maxWaveData = getMaxValue(dataChannel);
            // Example: a peak of 169 gives (200 - 30) / 170 = 1 pixel per unit.
            float maxWaveHeight = ((mGyParam.dcHeight >> 1) - mGyParam.sideWidth) / (maxWaveData[0] + 1f);
            float itWidth = 0;
            if (dataChannel.length > 0)
                itWidth = ((float) getWidth() - mGyParam.lefGap - mGyParam.rigGap) / dataChannel.length;
            //画一条居中的虚线
            mCanvas.drawLine(mGyParam.lefGap, centerWaveY, getWidth() - mGyParam.rigGap, centerWaveY, mPaintDash);
            //画实线波形
            initPaint(Paint.Style.STROKE, WAVE_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);

            for (int j = 0; j < dataChannel.length; j++) {
                if (mGyParam.needFX) {
                    if (j == 0) {
                        mPathLine.moveTo(mGyParam.lefGap + j * itWidth, centerWaveY - dataChannel[j] * maxWaveHeight);
                    } else {
                        mPathLine.lineTo(mGyParam.lefGap + j * itWidth, centerWaveY - dataChannel[j] * maxWaveHeight);
                    }
                } else {
                    if (j == 0) {
                        mPathLine.moveTo(mGyParam.lefGap + j * itWidth, centerWaveY + dataChannel[j] * maxWaveHeight);
                    } else {
                        mPathLine.lineTo(mGyParam.lefGap + j * itWidth, centerWaveY + dataChannel[j] * maxWaveHeight);
                    }
                }
            }
            // The curve is stroked 2 pixels wide; the width is set just before drawing because the
            // path was built while the paint was at 1.
            initPaint(Paint.Style.STROKE, WAVE_COLOR, Paint.Align.LEFT, 2, TEXT_SIZE);
            mCanvas.drawPath(mPathLine, mPaint);
            mPathLine.reset();
        }
        initPaint(Paint.Style.STROKE, WAVE_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
    }


    /**
     * Shares needFX with setDyFX; repaints without a height change.
     */
    public void setGyFX(boolean isFx) {
        mGyParam.needFX = isFx;
        invalidate();
    }

    /**
     * A null record returns to EMPTY. Otherwise the height uses the wave-train formula with the
     * first section's node count, whichever show type is set; 40 nodes give 40 * 50 + 80 + 30 =
     * 2110. An empty section list falls back to the parent height.
     */
    public void setData(RsSbData rsSbData) {
        mRsSbData = rsSbData;
        if (mRsSbData == null) {
            mCurrentStatus = Status.EMPTY;
            changeViewHeight(mParentViewHeight);
        } else {
            mCurrentStatus = Status.SB;
            mRsSbData = rsSbData;
            if (mRsSbData.SectionList.size() > 0) {
                changeViewHeight(mRsSbData.SectionList.get(0).NodesCount * mSbParam.sbBltHeight + mSbParam.botGap + mSbParam.topGap);
            } else {
                changeViewHeight(mParentViewHeight);
            }
        }
        invalidate();
    }

    /**
     * Records the mode and resizes for it from the first section's node count; mRsSbData must
     * already be set.
     */
    public void setSbShowType(SbShowType sbShowType) {
        mSbParam.showType = sbShowType;
        switch (sbShowType) {
            case BLT:
                if (mRsSbData.SectionList.size() > 0) {
                    changeViewHeight(mRsSbData.SectionList.get(0).NodesCount * mSbParam.sbBltHeight + mSbParam.botGap + mSbParam.topGap);
                } else {
                    changeViewHeight(mParentViewHeight);
                }
                break;
            case YXT:
                if (mRsSbData.SectionList.size() > 0) {
                    // 10 pixels per node plus botGap, topGap and YXTopGap: 40 nodes give 400 + 80
                    // + 30 + 60 = 570.
                    changeViewHeight(mRsSbData.SectionList.get(0).NodesCount * mSbParam.sbYxtHeight + mSbParam.botGap + mSbParam.topGap + mSbParam.YXTopGap);
                } else {
                    changeViewHeight(mParentViewHeight);
                }
                break;
            case BFQX:
                // The amplitude mode scales its two panels to the view height, so the parent
                // height is enough.
                changeViewHeight(mParentViewHeight);
                break;
        }
        invalidate();
    }

    private void drawRsSbFileInfo() {
        if (mRsSbData == null) return;
        float startX = 8, startY = 8 + TEXT_SIZE;

        initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, TEXT_SIZE);
        mCanvas.drawText("桩号：" + mRsSbData.PileNo, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("流水号：" + mRsSbData.SerialNo, startX, startY, mPaint);
        startY += ROW_HEIGHT;

        mCanvas.drawText("仪器编号：" + mRsSbData.MachineId + "(示例仪器)", startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("测试时间：" + mRsSbData.TestTime, startX, startY, mPaint);
        startY += ROW_HEIGHT;

        mCanvas.drawText("桩径：" + mRsSbData.PileDiameter, startX, startY, mPaint);
        startY += ROW_HEIGHT;

        mCanvas.drawText("定位有效性：" + (mRsSbData.GpsIsValid ? "有效" : "无效") +
                        "（经度：" + mRsSbData.GpsLongitude + "，" + "纬度：" + mRsSbData.GpsLatitude + "）"
                , startX
                , startY
                , mPaint);
        startY += ROW_HEIGHT;

        mCanvas.drawText("砼强度：" + mRsSbData.ConcreteStrength, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("上岗证：" + mRsSbData.ShangGangZheng, startX, startY, mPaint);
        startY += ROW_HEIGHT;
        // PileLength is divided by 1000 and shown with two decimals; 12500 shows as 12.50.
        mCanvas.drawText("桩长：" + String.format("%.2f", mRsSbData.PileLength / 1000f), startX, startY, mPaint);
        startY += ROW_HEIGHT;
        mCanvas.drawText("剖面数：" + (int) mRsSbData.SectionCount + "（管数=" + (int) mRsSbData.TubeCount + ")", startX, startY, mPaint);
        startY += 2 * ROW_HEIGHT;

        StringBuilder stringBuilder = new StringBuilder();
        // One row per section, built from the section's fields and cleared after drawing.
        for (int i = 0; i < mRsSbData.SectionList.size(); i++) {
            RsSbData.Section section = mRsSbData.SectionList.get(i);
            // Step is multiplied by 10 for the value shown with the mm suffix.
            stringBuilder.append("剖面").append(section.SectionName).append("：")
                    .append("  测试模式 = ").append(section.TestMode)
                    .append(", 管间距 = ").append(section.TubeDistance).append("mm")
                    .append(", 步距 = ").append(section.Step * 10).append("mm")
                    .append(", 零声时 = ").append(section.ZeroTime).append("us")
                    .append(", 采样间隔 = ").append(section.SampleInterval).append("us")
                    .append(", 采样长度 = ").append(section.SampleLength).append("点");
            mCanvas.drawText(stringBuilder.toString(), startX, startY, mPaint);
            startY += ROW_HEIGHT;
            stringBuilder.delete(0, stringBuilder.length());
        }
    }

    private void drawRsSbWaves() {
        // Draws nothing when there is no record or no section, or when the selected index is
        // beyond the list, which setPageIndex can produce.
        if (mRsSbData == null || mRsSbData.SectionList.size() == 0 || mRsSbData.SectionList.size() < (mSbParam.sectionIndex + 1))
            return;
        RsSbData.Section section = mRsSbData.SectionList.get(mSbParam.sectionIndex);
        switch (mSbParam.showType) {
            case BLT:
                drawSbBlt(section);
                break;
            case YXT:
                drawSbYxt(section);
                break;
            case BFQX:
                drawSbBfqx(section);
                break;
        }

    }

    //绘制波列图
    private void drawSbBlt(RsSbData.Section section) {

        //波形幅值到像素的缩放比例
        float waveHeightRate = 0;
        // The largest amplitude is scaled to 45 pixels, 5 less than a row. A zero maximum keeps
        // the rate at 0 and draws flat lines.
        if (section.maxWaveValue != 0) {
            waveHeightRate = (mSbParam.sbBltHeight - 5f) / section.maxWaveValue;
        }

        // Horizontal step per sample across the area right of the depth column, clamped at 0 when
        // the view is narrower than the margins.
        float itWidth = (getWidth() - mSbParam.lefGap - mSbParam.rigGap - mSbParam.depGap) / (section.SampleLength * 1f);
        if (itWidth < 0) {
            itWidth = 0;
        }
        // Sorts the node list in place by descending depth. The list stays in that order until
        // another mode re-sorts it.
        Collections.sort(section.NodeList, new Comparator<RsSbData.Node>() {
            @Override
            public int compare(RsSbData.Node o1, RsSbData.Node o2) {
                return o2.Depth - o1.Depth;
            }
        });

        //画步深
        initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, RULE_TEXT_SIZE);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        // Iterates NodesCount rows and reads NodeList by index, so the list must hold at least
        // NodesCount nodes. Node i goes to row NodesCount - i - 1, so the deepest node (i = 0) is
        // at the bottom and the shallowest at the top.
        for (int i = 0; i < section.NodesCount; i++) {
            initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, RULE_TEXT_SIZE);
            // Example: with 40 nodes, node 0 sits in row 39, centred at 30 + 39 * 50 + 25 = 2005.
            float centerWaveY = mSbParam.topGap + (section.NodesCount - i - 1) * mSbParam.sbBltHeight + mSbParam.sbBltHeight / 2f;
            //绘制横轴虚线
            mCanvas.drawLine(mSbParam.lefGap + mSbParam.depGap, centerWaveY, getWidth() - mSbParam.rigGap, centerWaveY, mPaintDash);
            //画步深
            initPaint(Paint.Style.FILL, NORMAL_TEXT_COLOR, Paint.Align.LEFT, 1, RULE_TEXT_SIZE);
            RsSbData.Node node = section.NodeList.get(i);
            // Depth divided by 1000, shown with two decimals and an m suffix; 12500 gives 12.50m.
            String stepDepth = decimalFormat.format(node.Depth / 1000d) + "m";
            mCanvas.drawText(stepDepth
                    , mSbParam.lefGap
                    , centerWaveY - mMetricsDepth.bottom / 2f - mMetricsDepth.top / 2f
                    , mPaint);

            //绘制声波线
            initPaint(Paint.Style.STROKE, WAVE_COLOR, Paint.Align.LEFT, 1, RULE_TEXT_SIZE);
            for (int j = 0; j < node.Data.length; j++) {
                if (j == 0) {
                    // Positive samples rise above the row centre.
                    mPathLine.moveTo(mSbParam.lefGap + mSbParam.depGap + j * itWidth, centerWaveY - node.Data[j] * waveHeightRate);
                } else {
                    mPathLine.lineTo(mSbParam.lefGap + mSbParam.depGap + j * itWidth, centerWaveY - node.Data[j] * waveHeightRate);
                }
            }

            mCanvas.drawPath(mPathLine, mPaint);
            mPathLine.reset();

            //绘制第一波峰时的竖线
            if (section.SampleInterval > 0 && node.FirstPeakTime > 0) {
                // Marker position in samples: first peak time plus zero time minus the elided
                // leading time, over the sample interval. Example: (180 + 20 - 100) / 2 = 50
                // samples from the row start. It is drawn only when both the interval and the peak
                // time are positive.
                float mRearZeroTime = (node.FirstPeakTime + section.ZeroTime - node.EllipsisTime) / section.SampleInterval;
                // The marker spans 20 percent of the row height above and below the centre, 10
                // pixels each way with the default 50.
                mCanvas.drawLine(mSbParam.lefGap + mSbParam.depGap + mRearZeroTime * itWidth
                        , centerWaveY - mSbParam.sbBltHeight * 0.2f
                        , mSbParam.lefGap + mSbParam.depGap + mRearZeroTime * itWidth
                        , centerWaveY + mSbParam.sbBltHeight * 0.2f
                        , mPaint);
            }
        }

    }

    /**
     * Returns {largest absolute value, index of its first occurrence}. The strict comparison keeps
     * the earliest index on ties; an all-zero or empty array gives {0, 0}.
     */
    private short[] getMaxValue(short[] a) {
        short b[] = new short[2];
        for (int i = 0; i < a.length; i++) {
            if (b[0] < Math.abs(a[i])) {
                b[0] = (short) Math.abs(a[i]);
                b[b.length - 1] = (short) i;
            }
        }
        return b;
    }

    /**
     * Returns {max, min} with both seeded at 0: {5, 9} gives {9, 0} and {-4, -7} gives {0, -7}.
     */
    private float[] getMaxValue(int[] data) {
        float[] a = new float[2];
        for (int i = 0; i < data.length; i++) {
            if (a[0] < data[i]) {
                a[0] = data[i];
            }
            if (a[1] > data[i]) {
                a[1] = data[i];
            }
        }
        return a;
    }

    /**
     * Largest absolute value, or 0 for an empty array.
     */
    private float getMaxValue(float[] data) {
        float a = 0;
        for (int i = 0; i < data.length; i++) {
            if (a < Math.abs(data[i])) {
                a = Math.abs(data[i]);
            }
        }
        return a;
    }

    //管道模式
    private void drawSbYxt(RsSbData.Section section) {

        // Switches to the error page, because the column arithmetic below divides by the interval.
        if (section.SampleInterval <= 0) {
            setData("采样间隔小于等于零，无法展示");
            return;
        }

        //按深度由上而下逐个节点绘制：先画省略时间部分的前导线，
        //再按归一化后的幅值依次填色画出各采样段，就像画一道长长的管子一样
        Point startPoint = new Point();
        // Rows start right of the depth column and YXTopGap below the top gap, leaving room above
        // the first row.
        startPoint.x = mSbParam.lefGap + mSbParam.depGap;
        startPoint.y = mSbParam.topGap + mSbParam.YXTopGap;
        DecimalFormat format = new DecimalFormat("#0.0");
        int[] MIRROR_COLOR = mSbParam.MIRROR_COLOR;

        // Ascending depth puts the shallowest node in the top row; this re-sorts a list that
        // drawSbBlt left in descending order.
        Collections.sort(section.NodeList, new Comparator<RsSbData.Node>() {
            @Override
            public int compare(RsSbData.Node o1, RsSbData.Node o2) {
                return o1.Depth - o2.Depth;
            }
        });
        initPaint(Paint.Style.FILL, RULE_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
        // Vertical axis 2 pixels left of the rows, from the first row's y to the last row's y.
        mCanvas.drawLine(startPoint.x - 2, startPoint.y, startPoint.x - 2, startPoint.y + (section.NodeList.size() - 1) * mSbParam.sbYxtHeight, mPaint);

        // Row thickness. It is passed as the stroke width below, so each horizontal line paints a
        // band this tall centred on the row's y.
        int rectPathH = mSbParam.sbYxtHeight;//得到矩形的高度
        //最大与最小延时之差对应的采样点数
        float nodeCount = (section.maxDelayTime - section.minDelayTime) / section.SampleInterval;

        //每个采样点的绘制宽度
        float waveWidth = (getWidth() - mSbParam.lefGap - mSbParam.depGap - mSbParam.rigGap)
                / (nodeCount + section.SampleLength);
        //行头起点的x
        float startBX = startPoint.x;

        // The width right of the depth column is shared by two groups of columns: the delay spread
        // in samples and SampleLength. A row shifted by the largest delay therefore still fits.
        // Example: delays 100 to 160 at interval 2 give 30 columns; with 500 samples and a
        // 1080-pixel view, (1080 - 30 - 100 - 90) / 530 is about 1.62 pixels per column.
        for (int i = 0; i < section.NodeList.size(); i++) {
            RsSbData.Node node = section.NodeList.get(i);
            initPaint(Paint.Style.FILL, RULE_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
            float startBY = startPoint.y + i * mSbParam.sbYxtHeight;

            //整米处画长刻度并标注深度，其余画短刻度
            if (node.Depth % 1000 == 0) {
                // Depths divisible by 1000 get a 20-pixel tick and a one-decimal label of depth /
                // 1000 with m; other rows get a 10-pixel tick.
                mCanvas.drawLine(startPoint.x - 2, startPoint.y + i * mSbParam.sbYxtHeight, startPoint.x - 2 - 20, startPoint.y + i * mSbParam.sbYxtHeight, mPaint);
                mCanvas.drawText(format.format(node.Depth / 1000f) + "m", startPoint.x - 2 - 20, startPoint.y + i * mSbParam.sbYxtHeight + 8, mPaint);
            } else {
                mCanvas.drawLine(startPoint.x - 2, startBY, startPoint.x - 2 - 10, startBY, mPaint);
            }

            // The leading segment uses a fixed palette entry, index 7.
            initPaint(Paint.Style.FILL, MIRROR_COLOR[7], Paint.Align.RIGHT, rectPathH, RULE_TEXT_SIZE);
            //省略时间部分用固定颜色画线表示
            float u = (node.EllipsisTime - section.minDelayTime) / section.SampleInterval;
            // u is the node's offset from the smallest delay, in columns: EllipsisTime 130 with
            // minimum 100 and interval 2 gives 15 columns, about 24 pixels in the example above.
            mCanvas.drawLine(startBX, startBY, startBX + u * waveWidth, startBY, mPaint);


            //波形绘制的阶段y坐标一直都是不变的，所以只需要计算开始的x坐标，在每一次开始都需要计算结束的x坐标
            //n为经过归一化的数值量
            float singleWidth = waveWidth;
            float endX = startBX + u * waveWidth;
            // ampNorlize turns each sample into a palette index, and every value must lie within
            // the 16 entries of MIRROR_COLOR. After the leading segment, each sample becomes one
            // column of its color.
            short[] n = node.ampNorlize(section.maxWaveValue);
            for (short v : n) {
                initPaint(Paint.Style.FILL, MIRROR_COLOR[v], Paint.Align.RIGHT, rectPathH, RULE_TEXT_SIZE);
                mCanvas.drawLine(endX, startBY, endX + singleWidth, startBY, mPaint);
                endX += singleWidth;
            }
            startBX = startPoint.x;
        }
    }

    //绘制波幅图
    private void drawSbBfqx(RsSbData.Section section) {
        // An empty node list or a zero node count switches to the error page instead of drawing.
        if (section.NodeList.size() == 0 || section.NodesCount == 0) {
            setData("暂无数据");
            return;
        }
        // Ascending depth, so the curves run from shallow on the left to deep on the right.
        Collections.sort(section.NodeList, new Comparator<RsSbData.Node>() {
            @Override
            public int compare(RsSbData.Node o1, RsSbData.Node o2) {
                return o1.Depth - o2.Depth;
            }
        });

        DecimalFormat df = new DecimalFormat("#0.0");
        // Both arrays are read by node index up to NodesCount, so each must have at least
        // NodesCount entries.
        float vData[] = section.createVLine();
        float aData[] = section.createALine();

        // Peak magnitudes set each axis scale; a zero or negative peak becomes 1 so the axis keeps
        // a positive scale.
        float maxVValue = getMaxValue(vData);
        float maxAValue = getMaxValue(aData);
        maxVValue = maxVValue <= 0 ? 1 : maxVValue;
        maxAValue = maxAValue <= 0 ? 1 : maxAValue;
        //绘制矩形
        initPaint(Paint.Style.STROKE, RECT_COLOR, Paint.Align.RIGHT, 2, RULE_TEXT_SIZE);
        //获取单个矩形的高度
        float VArectHeight = (getHeight() - mSbParam.botGap - mSbParam.VABotGap - mSbParam.topGap) / 2f;

        // The frame is measured from the view height and split in two. The lower half holds the
        // vData curve, the upper half the aData curve, and vrecttop is the dividing line. Example:
        // height 1000 gives halves of (1000 - 80 - 60 - 30) / 2 = 415 pixels and a divider at 1000
        // - 140 - 415 = 445.
        float vrecttop = getHeight() - mSbParam.botGap - mSbParam.VABotGap - VArectHeight;
        //绘制矩形
        mCanvas.drawRect(mSbParam.lefGap + mSbParam.depGap, mSbParam.topGap, getWidth() - mSbParam.rigGap - mSbParam.VARightGap, getHeight() - mSbParam.botGap - mSbParam.VABotGap, mPaint);

        //绘制中线
        mCanvas.drawLine(mSbParam.lefGap + mSbParam.depGap, vrecttop, getWidth() - mSbParam.rigGap - mSbParam.VARightGap, vrecttop, mPaint);

        // Lower axis top is the peak plus 1, truncated: a peak of 4.3 gives 5, so each unit is 415
        // / 5 = 83 pixels in the example.
        int maxVValueText = (int) (maxVValue + 1);
        // The cast applies to the peak plus 30 before the integer division, which then rounds down
        // to a multiple of 10: a peak of 95.2 gives 125 / 10 * 10 = 120.
        int maxAValueText = (int) (maxAValue + 30f) / 10 * 10;

        //填入竖坐标数值
        initPaint(Paint.Style.FILL, RECT_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
        float LblockHeight = VArectHeight / (maxVValueText * 1f);
        float RblockHeight = VArectHeight / (maxAValueText * 1f);
        // A 12-pixel tick at every unit below the top, with labels on even units only.
        for (int i = 1; i < maxVValueText; i++) {
            if (i % 2 == 0) {
                mCanvas.drawText(df.format(i), mSbParam.lefGap + mSbParam.depGap - 12, getHeight() - mSbParam.botGap - mSbParam.VABotGap - i * LblockHeight + 8, mPaint);
            }
            mCanvas.drawLine(mSbParam.lefGap + mSbParam.depGap, getHeight() - mSbParam.botGap - mSbParam.VABotGap - i * LblockHeight, mSbParam.lefGap + mSbParam.depGap + 12, getHeight() - mSbParam.botGap - mSbParam.VABotGap - i * LblockHeight, mPaint);
        }
        initPaint(Paint.Style.FILL, RECT_COLOR, Paint.Align.LEFT, 1, RULE_TEXT_SIZE);
        mCanvas.drawText("声速曲线(km/s)", mSbParam.lefGap + mSbParam.depGap + 24, getHeight() - mSbParam.botGap - mSbParam.VABotGap - 30, mPaint);

        initPaint(Paint.Style.FILL, RECT_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
        // Ticks every 10 units and labels at multiples of 30, measured up from the divider.
        for (int i = 10; i < maxAValueText; i += 10) {
            if (i % 30 == 0) {
                mCanvas.drawText(df.format(i), mSbParam.lefGap + mSbParam.depGap - 12, getHeight() - mSbParam.botGap - mSbParam.VABotGap - VArectHeight - i * RblockHeight + 8, mPaint);
            }
            mCanvas.drawLine(mSbParam.lefGap + mSbParam.depGap, getHeight() - mSbParam.botGap - mSbParam.VABotGap - VArectHeight - i * RblockHeight, mSbParam.lefGap + mSbParam.depGap + 12, getHeight() - mSbParam.botGap - mSbParam.VABotGap - VArectHeight - i * RblockHeight, mPaint);
        }
        initPaint(Paint.Style.FILL, RECT_COLOR, Paint.Align.LEFT, 1, RULE_TEXT_SIZE);
        mCanvas.drawText("声时曲线(dB)", mSbParam.lefGap + mSbParam.depGap + 24, getHeight() - mSbParam.botGap - mSbParam.VABotGap - VArectHeight - 30, mPaint);

        //步深
        initPaint(Paint.Style.FILL, RECT_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
        // Nodes share the frame width equally; node i is plotted at the left edge of its slot.
        float itWidth = (getWidth() - mSbParam.lefGap - mSbParam.depGap - mSbParam.rigGap - mSbParam.VARightGap) / (section.NodesCount * 1f);


        // Baseline of the lower curve; the upper curve uses the same baseline raised by one half
        // height.
        float downVXY = getHeight() - mSbParam.botGap - mSbParam.VABotGap;

        initPaint(Paint.Style.FILL, WAVE_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
        for (int i = 0; i < section.NodesCount; i++) {
            //画步深值
            initPaint(Paint.Style.FILL, WAVE_COLOR, Paint.Align.RIGHT, 1, RULE_TEXT_SIZE);
            int cDepth = section.NodeList.get(i).Depth;

            float mRearXX = mSbParam.lefGap + mSbParam.depGap + i * itWidth;
            //绘制最底下的步深值
            Log.i(TAG, " SecStep = " + section.Step + "    cDepth = " + cDepth);
            // Every 100th node gets a 24-pixel tick and a depth label 32 pixels below the frame;
            // every other 10th node gets a 12-pixel tick. Node 0 gets neither.
            if (i != 0 && i % 100 == 0) {
                mCanvas.drawLine(mRearXX
                        , downVXY
                        , mRearXX
                        , downVXY - 24
                        , mPaint);
                initPaint(Paint.Style.FILL, WAVE_COLOR, Paint.Align.CENTER, 1, RULE_TEXT_SIZE);
                mCanvas.drawText(df.format(cDepth / 1000) + "m", mRearXX, 32 + downVXY, mPaint);
            } else if (i != 0 && i % 10 == 0) {
                mCanvas.drawLine(mRearXX
                        , downVXY
                        , mRearXX
                        , downVXY - 12
                        , mPaint);
            }
            // Both paths are built in the same pass and drawn after the loop, each 4 pixels wide
            // in its own color.
            if (i == 0) {
                mVPathLine.moveTo(mRearXX, downVXY - vData[i] * LblockHeight);
                mAPathLine.moveTo(mRearXX, downVXY - VArectHeight - aData[i] * RblockHeight);
            } else {
                mVPathLine.lineTo(mRearXX, downVXY - vData[i] * LblockHeight);
                mAPathLine.lineTo(mRearXX, downVXY - VArectHeight - aData[i] * RblockHeight);
            }

        }


        //走一遍绘制完毕
        initPaint(Paint.Style.STROKE, mSbParam.V_COLOR, Paint.Align.CENTER, 4, TEXT_SIZE);
        mCanvas.drawPath(mVPathLine, mPaint);

        initPaint(Paint.Style.STROKE, mSbParam.A_COLOR, Paint.Align.CENTER, 4, TEXT_SIZE);
        mCanvas.drawPath(mAPathLine, mPaint);
        // Reset after drawing so the next pass starts with empty paths.
        mVPathLine.reset();
        mAPathLine.reset();


        initPaint(Paint.Style.STROKE, mSbParam.A_COLOR, Paint.Align.CENTER, 2, TEXT_SIZE);

    }

    /**
     * The only place the view height changes. onMeasure reads mViewHeight, and the layout params
     * get the parent width and the given height, after which setLayoutParams requests a new layout
     * pass. getLayoutParams() returns null on a view with no params yet.
     */
    private void changeViewHeight(int rearMeasureDepth) {
        mViewHeight = rearMeasureDepth;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = mParentViewWidth;
        layoutParams.height = rearMeasureDepth;
        setLayoutParams(layoutParams);
    }

    /**
     * Reports mViewHeight as the measured height regardless of heightMeasureSpec, so the view is
     * as tall as the content the setters computed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(widthMeasureSpec, mViewHeight);
    }

    //颜色内插
    private void getColor() {
        // Steps each color channel down from a start value in 15 equal parts; step 15 subtracts
        // the full 135, 194 and 14. Each channel is split into two hex digits by getChar, and each
        // of the 16 results is logged.
        float rR = 135 / 15f;
        float rG = 194 / 15f;
        float rB = 14 / 15f;
        int cR, cG, cB;
        String hR0, hR1, hG0, hG1, hB0, hB1;
        for (int i = 0; i < 16; i++) {
            cR = (int) (179 - rR * i);
            hR0 = getChar(cR / 16);
            hR1 = getChar(cR % 16);
            cG = (int) (238 - rG * i);
            hG0 = getChar(cG / 16);
            hG1 = getChar(cG % 16);
            cB = (int) (58 - rB * i);
            hB0 = getChar(cB / 16);
            hB1 = getChar(cB % 16);
            Log.i("getColor", hR0 + hR1 + hG0 + hG1 + hB0 + hB1);
        }
    }

    /**
     * Maps 0 to 15 to one hex digit. Values below 10 are printed as decimal, and values above 15
     * give 0.
     */
    private String getChar(int i) {
        if (i < 10) return i + "";
        switch (i) {
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            case 15:
                return "F";
        }
        return "0";
    }

    /**
     * One value per page. onDraw maps each value to a routine; EMPTY draws only the background.
     */
    private static enum Status {EMPTY, ERROR, DC_WAVES, DC_FILE_INFO, SB, SB_FILE_INFO, MT3, MT3_FILE_INFO}

    /**
     * Acoustic modes: BLT draws a wave trace per node, YXT color bands per node, and BFQX two
     * curves across the nodes.
     */
    public static enum SbShowType {BLT, YXT, BFQX}

    /**
     * Layout and color settings for the acoustic modes, plus the selected mode and section.
     */
    class SbParam {
        /**
         * Pixel sizes. depGap is the depth label column; sbBltHeight and sbYxtHeight are the row
         * height per node in the two row-based modes. VARightGap and VABotGap are extra margins
         * for the curve mode, and YXTopGap for the color-band mode.
         */
        private int topGap = 30, lefGap = 30, depGap = 100, rigGap = 90, botGap = 80, sbBltHeight = 50, sbYxtHeight = 10, VARightGap = 60, VABotGap = 60, YXTopGap = 60;
        private final int A_COLOR = Color.parseColor("#FF0080");
        private final int V_COLOR = Color.parseColor("#FF9900");
        /**
         * Palette of 16 entries indexed by normalized amplitude in drawSbYxt. The last entry is
         * the same literal as BACK_COLOR, so that level draws in the background color.
         */
        private final int MIRROR_COLOR[] = {
                Color.parseColor("#B3EE3A")
                , Color.parseColor("#AAE139")
                , Color.parseColor("#A1D438")
                , Color.parseColor("#98C737")
                , Color.parseColor("#8FBA36")
                , Color.parseColor("#86AD35")
                , Color.parseColor("#7DA034")
                , Color.parseColor("#749333")
                , Color.parseColor("#6B8632")
                , Color.parseColor("#627931")
                , Color.parseColor("#596C30")
                , Color.parseColor("#505F2F")
                , Color.parseColor("#47522E")
                , Color.parseColor("#3E452D")
                , Color.parseColor("#35382C")
                , Color.parseColor("#2C2C2C")
        };
        /**
         * Starts as BLT; setPageIndex passes it back through setSbShowType when leaving the
         * summary.
         */
        private SbShowType showType = SbShowType.BLT;
        /**
         * Changed only by setPageIndex and not reset when a new record is loaded.
         */
        private int sectionIndex = 0;
    }

    /**
     * ALL draws three stacked blocks; each other value draws one block at the top.
     */
    public static enum MtShowType {ALL, X, H, T}

    class MtParam {
        /**
         * Pixel sizes; waveHeight and deltaHeight are replaced by setParentSize.
         */
        private int topGap = 40, lefGap = 120, rigGap = 160, botGap = 30, rectGap = 20, waveHeight = 400, deltaHeight = 200;
        private MtShowType showType = MtShowType.ALL;
    }

    class DcParam {
        /**
         * sideWidth is the margin kept between a curve's peak and its band edge.
         */
        private int topGap = 30, lefGap = 150, rigGap = 90, botGap = 30, sideWidth = 30;
        /**
         * needJF enables the RsMath.JiFen step in drawRsDyWaves; needFX, below, sets the curve
         * polarity in both strain plots.
         */
        private boolean needJF = false;
        private boolean needFX = false;
        /**
         * Height of one channel band, also used to size the view.
         */
        private int dcHeight = 400;
    }
}
