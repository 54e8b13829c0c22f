/*
 * Draws a loading animation of five balls in a row. One ball slides back and forth along the row,
 * and as it crosses each gap the ball it passes swings to the other side of it along a half
 * circle: over the top when sliding right, under when sliding left. onSizeChanged fixes the radius
 * and the resting positions. Each onDraw paints the frame and hands run() to a single worker
 * thread, which advances positions and colors, fills out a 10 ms frame and posts to the handler,
 * whose invalidate brings the next onDraw. Every ball's color depends only on its x coordinate,
 * blended from the start RGB toward the end RGB.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BallSlippingView extends View implements Runnable {
    /**
     * Start color channels, used at the left end of the sliding track (x = center − 2·gap·radius);
     * getColorByX moves each channel linearly toward the matching end channel.
     */
    private int mStartR = 255;
    private int mStartG = 142;
    private int mStartB = 8;

    /**
     * End color channels; the blend span is 18 radii while the track spans 16, so the rightmost
     * ball reaches only 16/18 of the way to these values.
     */
    private int mEndR = 255;
    private int mEndG = 4;
    private int mEndB = 130;

    /*
     *******************************************************
     * 小球阴影的颜色；
     ******************************************************
     */
    volatile private int SHADOW = Color.parseColor("#BFBFBF");

    /*
     *******************************************************
     * 背景的初始颜色；
     ******************************************************
     */
    volatile private int INITCOLOR = 0;

    /*
     ******************************************************
     * 控件自身宽度；
     ******************************************************
     */
    private int mViewWidth = 0;
    /*
     ******************************************************
     * 控件自身高度；
     ******************************************************
     */
    private int mViewHeight = 0;
    /*
     ******************************************************
     * 小球半径；
     ******************************************************
     */
    volatile private float mBallRadius = 25;

    /*
     ******************************************************
     * 小球半径占控件宽高最短边的最大比例；
     ******************************************************
     */
    private final float BallRadiusScale = 1.0f / 3.0f;

    /*
     ******************************************************
     * 小球位置的阴影距离；
     ******************************************************
     */
    private final int SHADOW_MOVE = 2;

    /*
     ******************************************************
     * 小球的移动步进，值越大，步进越大，移动越快；
     ******************************************************
     */
    private final float STEP = 3;
    /**
     * Smallest per-frame step in pixels, used at both ends of the track; getStepByX adds up to
     * STEP on top, peaking at STEP_MIN + STEP = 5 at the track's middle.
     */
    private final float STEP_MIN = 2;
    /*
     ******************************************************
     * 小球圆心之间的水平距离相对半径的倍数；
     ******************************************************
     */
    private final float mBallGapScale = 4;

    /*
     ******************************************************
     * 每次绘制的间隔毫秒数；
     ******************************************************
     */
    private final int TIMEGAP = 10;

    /*
     ******************************************************
     * 单线程池；
     ******************************************************
     */
    private ExecutorService mSingleThread = Executors
            .newSingleThreadExecutor();

    /*
     ******************************************************
     * 处理器；
     ******************************************************
     */
    private Handler mHandler = new Handler() {

        // Runs on the looper of the thread that created the view and calls invalidate there,
        // closing the loop that onDraw starts and run() continues.
        @Override
        public void handleMessage(Message msg) {

            doInvalidate();

        }
    };

    // true表示从左到右移动，否则相反；
    volatile private boolean bLeftToRight = true;
    // 水平移动小球的坐标；
    volatile private Point mHorizonBallPoint;
    // 水平移动小球的颜色；
    volatile private int mHorizonBallColor;
    // 第一个小球的位置和颜色；
    volatile private Point mFirstBallPoint;
    volatile private int mFirstBallColor;
    // 第二个小球的位置和颜色；
    volatile private Point mSecondBallPoint;
    volatile private int mSecondBallColor;
    // 第三个小球的位置和颜色；
    volatile private Point mThirdBallPoint;
    volatile private int mThirdBallColor;
    // 第四个小球的位置和颜色；
    volatile private Point mFourthBallPoint;
    volatile private int mFourthBallColor;
    /*
     ******************************************************
     * 画笔；
     ******************************************************
     */
    volatile private Paint mPaint;

    /**
     * ****************************************************
     * 小球的位置坐标；
     * <p>
     * ***************************************************
     */
    class Point {
        public Point() {
            x = 0;
            y = 0;
        }

        public float x = 0;
        public float y = 0;

    }

    /**
     * Both constructors give every ball a point at the origin and a fully transparent color; real
     * positions and colors exist only after onSizeChanged.
     */
    public BallSlippingView(Context context) {
        super(context);
        mHorizonBallPoint = new Point();
        mHorizonBallColor = Color.argb(0, 0, 0, 0);

        mFirstBallPoint = new Point();
        mFirstBallColor = Color.argb(0, 0, 0, 0);

        mSecondBallPoint = new Point();
        mSecondBallColor = Color.argb(0, 0, 0, 0);

        mThirdBallPoint = new Point();
        mThirdBallColor = Color.argb(0, 0, 0, 0);

        mFourthBallPoint = new Point();
        mFourthBallColor = Color.argb(0, 0, 0, 0);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public BallSlippingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHorizonBallPoint = new Point();
        mHorizonBallColor = Color.argb(0, 0, 0, 0);

        mFirstBallPoint = new Point();
        mFirstBallColor = Color.argb(0, 0, 0, 0);

        mSecondBallPoint = new Point();
        mSecondBallColor = Color.argb(0, 0, 0, 0);

        mThirdBallPoint = new Point();
        mThirdBallColor = Color.argb(0, 0, 0, 0);

        mFourthBallPoint = new Point();
        mFourthBallColor = Color.argb(0, 0, 0, 0);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    /**
     * Fits the radius to the view and places the five balls at rest, one gap (4 radii) apart and
     * centered: with width 600 and radius 25 the centers are at x = 100, 200, 300, 400 and 500,
     * all on the vertical middle.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewWidth = getMeasuredWidth();
        mViewHeight = getMeasuredHeight();
        int wh = (mViewWidth < mViewHeight) ? mViewWidth : mViewHeight;
        // Caps the radius at one third of the shorter side; if that side is 0 the float division
        // gives Infinity, so the radius drops to 0.
        if (mBallRadius / (float) wh > BallRadiusScale) {
            mBallRadius = wh * BallRadiusScale;
        }
        // Also keeps nine radii (two gaps plus one radius) within three fifths of the height, i.e.
        // radius ≤ height/15: a 300 px tall view allows at most 20.
        if (mBallRadius * (mBallGapScale * 2 + 1) > mViewHeight * 3.0f / 5.0f) {
            mBallRadius = mViewHeight * 3.0f
                    / (5.0f * (mBallGapScale * 2 + 1));
        }
        // 五个小球的初始位置和颜色；
        mHorizonBallPoint.x = mViewWidth / 2 - mBallRadius * mBallGapScale * 2;
        mHorizonBallPoint.y = mViewHeight / 2;

        // The sliding ball starts at the left end of the track, matching bLeftToRight's initial
        // true.
        mHorizonBallColor = getColorByX(mHorizonBallPoint.x);

        mFirstBallPoint.x = mViewWidth / 2 - mBallRadius * mBallGapScale;
        mFirstBallPoint.y = mViewHeight / 2;

        mFirstBallColor = getColorByX(mFirstBallPoint.x);

        mSecondBallPoint.x = mViewWidth / 2;
        mSecondBallPoint.y = mViewHeight / 2;

        mSecondBallColor = getColorByX(mSecondBallPoint.x);

        mThirdBallPoint.x = mViewWidth / 2 + mBallRadius * mBallGapScale;
        mThirdBallPoint.y = mViewHeight / 2;

        mThirdBallColor = getColorByX(mThirdBallPoint.x);

        mFourthBallPoint.x = mViewWidth / 2 + mBallRadius * mBallGapScale * 2;
        mFourthBallPoint.y = mViewHeight / 2;

        mFourthBallColor = getColorByX(mFourthBallPoint.x);
    }

    /**
     * Returns an opaque color whose channels move from start toward end by the fraction (x − left
     * end)/(18·radius), each product truncated toward zero; at the center the fraction is 8/18, so
     * red stays 255, green becomes 142 − 61 = 81 and blue 8 + 54 = 62.
     */
    private int getColorByX(float x) {
        return Color.argb(255, mStartR
                        - (int) ((x - (mViewWidth / 2 - mBallRadius
                        * mBallGapScale * 2))
                        / (mBallRadius * (mBallGapScale * 4 + 2)) * (mStartR - mEndR)),
                mStartG
                        - (int) ((x - (mViewWidth / 2 - mBallRadius
                        * mBallGapScale * 2))
                        / (mBallRadius * (mBallGapScale * 4 + 2)) * (mStartG - mEndG)),
                mStartB
                        - (int) ((x - (mViewWidth / 2 - mBallRadius
                        * mBallGapScale * 2))
                        / (mBallRadius * (mBallGapScale * 4 + 2)) * (mStartB - mEndB)));
    }

    /**
     * Paints one frame from the current positions, then queues run() on the worker to compute the
     * next one.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(INITCOLOR);

        //阴影；
        mPaint.setColor(SHADOW);

        // All five shadows are painted first, offset 2 px right and down, so no shadow lands on
        // top of a ball.
        canvas.drawCircle(mHorizonBallPoint.x + SHADOW_MOVE, mHorizonBallPoint.y + SHADOW_MOVE, mBallRadius, mPaint);
        canvas.drawCircle(mFirstBallPoint.x + SHADOW_MOVE, mFirstBallPoint.y + SHADOW_MOVE, mBallRadius, mPaint);
        canvas.drawCircle(mSecondBallPoint.x + SHADOW_MOVE, mSecondBallPoint.y + SHADOW_MOVE, mBallRadius, mPaint);
        canvas.drawCircle(mThirdBallPoint.x + SHADOW_MOVE, mThirdBallPoint.y + SHADOW_MOVE, mBallRadius, mPaint);
        canvas.drawCircle(mFourthBallPoint.x + SHADOW_MOVE, mFourthBallPoint.y + SHADOW_MOVE, mBallRadius, mPaint);

        //小球；
        mPaint.setColor(mHorizonBallColor);
        canvas.drawCircle(mHorizonBallPoint.x, mHorizonBallPoint.y, mBallRadius, mPaint);
        mPaint.setColor(mFirstBallColor);
        canvas.drawCircle(mFirstBallPoint.x, mFirstBallPoint.y, mBallRadius, mPaint);
        mPaint.setColor(mSecondBallColor);
        canvas.drawCircle(mSecondBallPoint.x, mSecondBallPoint.y, mBallRadius, mPaint);
        mPaint.setColor(mThirdBallColor);
        canvas.drawCircle(mThirdBallPoint.x, mThirdBallPoint.y, mBallRadius, mPaint);
        mPaint.setColor(mFourthBallColor);
        canvas.drawCircle(mFourthBallPoint.x, mFourthBallPoint.y, mBallRadius, mPaint);

        // Each draw queues one update whose message leads back to invalidate and so to the next
        // draw; the animation needs no separate timer.
        mSingleThread.execute(this);
    }

    private void doInvalidate() {
        invalidate();
    }

    /**
     * Replaces the worker if an earlier detach shut it down, so the loop can resume on the next
     * draw.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSingleThread.isShutdown()) {
            mSingleThread = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Stops the worker: an update already queued still runs, but no new one is accepted.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSingleThread.shutdown();
    }

    //处理五个位置和颜色；
    private void handleLocationAndColor() {
        // Direction flips only once the ball has passed a track end, so it can overshoot an end by
        // up to one step before turning back.
        if (mHorizonBallPoint.x > mViewWidth / 2 + mBallRadius
                * mBallGapScale * 2) {
            bLeftToRight = !bLeftToRight;
        } else if (mHorizonBallPoint.x < mViewWidth / 2 - mBallRadius * mBallGapScale * 2) {
            bLeftToRight = !bLeftToRight;
        }

        // Moves by a position-dependent step: slow near the ends, fast in the middle.
        if (bLeftToRight)
            mHorizonBallPoint.x = mHorizonBallPoint.x
                    + (getStepByX(mHorizonBallPoint.x));
        else
            mHorizonBallPoint.x = mHorizonBallPoint.x
                    - (getStepByX(mHorizonBallPoint.x));
        mHorizonBallColor = getColorByX(mHorizonBallPoint.x);

        // The four standards are the midpoints between neighboring rest positions, 1.5 and 0.5
        // gaps on either side of center. A resting ball follows its arc only while the sliding
        // ball is inside the gap around that midpoint; otherwise it keeps its last position.
        Point pointStandFirst = getPointByStandardX(mViewWidth / 2 - mBallRadius * mBallGapScale * 3 / 2, mHorizonBallPoint.x, bLeftToRight);
        if (pointStandFirst != null) {
            mFirstBallPoint.x = pointStandFirst.x;
            mFirstBallPoint.y = pointStandFirst.y;
        }
        mFirstBallColor = getColorByX(mFirstBallPoint.x);

        Point pointStandSecond = getPointByStandardX(mViewWidth / 2 - mBallRadius * mBallGapScale / 2, mHorizonBallPoint.x, bLeftToRight);
        if (pointStandSecond != null) {
            mSecondBallPoint.x = pointStandSecond.x;
            mSecondBallPoint.y = pointStandSecond.y;
        }
        mSecondBallColor = getColorByX(mSecondBallPoint.x);

        Point pointStandThird = getPointByStandardX(mViewWidth / 2 + mBallRadius * mBallGapScale / 2, mHorizonBallPoint.x, bLeftToRight);
        if (pointStandThird != null) {
            mThirdBallPoint.x = pointStandThird.x;
            mThirdBallPoint.y = pointStandThird.y;
        }
        mThirdBallColor = getColorByX(mThirdBallPoint.x);

        Point pointStandFourth = getPointByStandardX(mViewWidth / 2 + mBallRadius * mBallGapScale * 3 / 2, mHorizonBallPoint.x, bLeftToRight);
        if (pointStandFourth != null) {
            mFourthBallPoint.x = pointStandFourth.x;
            mFourthBallPoint.y = pointStandFourth.y;
        }
        mFourthBallColor = getColorByX(mFourthBallPoint.x);
    }

    //根据圆心X坐标和给定其他点X坐标，返回点的坐标；超出范围时返回null；
    private Point getPointByStandardX(float standardX, float x, boolean bLeftToRight) {
        // Maps the sliding ball's x inside one gap to the opposite point on a circle one gap wide
        // centered on standardX, so the two balls trade places; returns null when x is outside
        // that gap.
        if (x > standardX + mBallRadius * mBallGapScale / 2
                || (x < standardX - mBallRadius * mBallGapScale / 2))
            return null;

        double angle = 0;
        // Moving right, the angle runs from 360° at the gap's left edge to 180° at its right edge;
        // moving left it runs from 180° at the right edge down to 0°. Sine is negative in the
        // first case and positive in the second, putting the partner above or below the row.
        if (bLeftToRight)
            angle = (360 - ((x - (standardX - mBallRadius
                            * mBallGapScale / 2)) * 180 / (mBallRadius
                            * mBallGapScale)));
        else
            angle = ((x - (standardX - mBallRadius
                    * mBallGapScale / 2)) * 180 / (mBallRadius
                    * mBallGapScale));

        angle = angle * Math.PI / 180;
        // With width 600, radius 25 and a rightward slide at x = 150 in the gap 100–200, the angle
        // is 270°, giving (150, H/2 − 50): the top of the arc, half a gap above the row.
        float tmpX = standardX + mBallRadius * mBallGapScale
                * (float) (Math.cos(angle)) / 2;
        float tmpY = mViewHeight / 2 + mBallRadius
                * mBallGapScale * (float) (Math.sin(angle)) / 2;

        Point point = new Point();
        point.x = tmpX;
        point.y = tmpY;

        return point;
    }

    //根据X坐标，求出运动步伐；
    private float getStepByX(float x) {

        // Maps the whole track (16 radii) onto one full cosine period, so step = STEP_MIN + (1 −
        // cos)·STEP/2: 2 px at either end, 3.5 px a quarter of the way along, 5 px at the center.
        float standardX = mViewWidth / 2 - mBallRadius * mBallGapScale * 2;
        double angle = (x - standardX) * 360 / (mBallRadius * 4
                * mBallGapScale);
        angle = angle * Math.PI / 180;

        return STEP_MIN
                + (float) ((-1) * (Math.cos(angle) - 1) * (STEP / 2.0));
    }

    /**
     * Runs on the worker: updates every position and color, pads the frame to at least TIMEGAP and
     * then posts to the handler, so the redraw happens on the handler's thread.
     */
    @Override
    public void run() {
        long lRecvSndDataStartTime = System.currentTimeMillis();
        //处理五个位置和颜色；
        handleLocationAndColor();

        //处理耗时小于TIMEGAP时睡眠补足，再通知刷新；
        long lRecvSndDataDiffTime = System.currentTimeMillis()
                - lRecvSndDataStartTime;
        // If the update took 3 ms the worker sleeps 7 ms; if it took 10 ms or more it posts at
        // once.
        if (lRecvSndDataDiffTime < TIMEGAP) {
            try {
                Thread.sleep(TIMEGAP - lRecvSndDataDiffTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mHandler.sendEmptyMessage(0);

    }

}
