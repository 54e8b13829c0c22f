/*
 * Draws a pill-shaped status label whose look depends on one of five modes: normal, active,
 * success, fail and progress. onLayout builds the outline path, a path inset by one pixel for
 * clipping, and the rectangle between the two rounded ends. onDraw fills and strokes the outline,
 * clips to the inset path, then paints the current mode. The public calls switch mode and text.
 * active() starts a looping animator that fades the text and sweeps a translucent circle across
 * that rectangle; success() and fail() end it, and detaching from the window cancels it.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.quavilia.rsmultipleserverupload.R;

public class FunTextView extends View {
    private String mText = "";
    private boolean mRoundCorner = true;
    /**
     * Colors are fixed here; initParameters only reads the solid, stroke, text-size, text and
     * corner values from XML.
     */
    private int mActiveColor = Color.parseColor("#F59800");
    private int mNormalColor = Color.parseColor("#2E76B9");
    private int mSuccessColor = Color.parseColor("#399200");
    private int mFailColor = Color.parseColor("#A61000");
    private int mProcessBackColor = Color.parseColor("#86C95A");
    private int mProcessTextColor = Color.parseColor("#255f00");
    /**
     * Default text size in pixels when no XML dimension is given; every text paint gets this same
     * size.
     */
    private float mTextSize = 24.0f;
    private Paint mNormalPaint = new Paint();
    private Paint mActivePaint = new Paint();
    private Paint activeTextPaint = new Paint();
    private Paint mSuccessPaint = new Paint();
    private Paint mFailPaint = new Paint();
    private Paint mProcessBackPaint = new Paint();
    private Paint mProcessTextPaint = new Paint();
    private int mSolidColor = Color.WHITE;
    private Paint mSolidPaint = new Paint();
    private int mStrokeColor = Color.BLACK;
    private Paint mStrokePaint = new Paint();
    /**
     * Absolute font ascent, used to centre the baseline: y = H/2 + ascent/2, e.g. H 48 and ascent
     * 22 put the baseline at 35.
     */
    private float mTextHeight = 0.0f;
    private float mViewWidth = 0.0f;
    private float mViewHeight = 0.0f;
    /**
     * Outline traced at the margin; mDrawPath is the same shape one pixel further in and is used
     * only as the clip.
     */
    private Path mStrokePath = new Path();
    private Path mDrawPath = new Path();
    /**
     * Spans the straight middle section between the two end arcs; it bounds the active circle's
     * sweep and the progress bar's height.
     */
    private RectF mDrawRect = new RectF();
    private ValueAnimator alphaAnimator = null;
    private int alphaValue = 255;
    private ValueAnimator circleAnimator = null;
    private final float STROKE_WIDTH = 2.0f;
    /**
     * Centre x of the active circle, moved by ACTIVE_STEP on each animator frame, so its speed
     * follows the frame rate, not elapsed time.
     */
    private float activeRectPosition = 0.0f;
    private boolean activeRectDirection = true;
    private final float ACTIVE_STEP = 16.0f;

    public FunTextView(Context context) {
        super(context);
        initParameters(context, null);
    }

    public FunTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParameters(context, attrs);
    }

    public FunTextView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        initParameters(context, attrs);
    }

    private enum StatusMode {
        NORMAL, ACTIVE, SUCCESS, FAIL, PROGRESS
    }

    private StatusMode mode = StatusMode.NORMAL;

    private void initParameters(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Attributes are read by their position in the FunTextView styleable array, so these
            // indexes must match the order declared there.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FunTextView);
            mRoundCorner = array.getBoolean(6, mRoundCorner);
            mSolidColor = array.getColor(3, mSolidColor);
            mStrokeColor = array.getColor(4, mStrokeColor);
            mTextSize = array.getDimension(0, mTextSize);
            mText = array.getString(2);
            // XML without a text attribute yields null; an empty string keeps drawText from
            // receiving null.
            if (mText == null) {
                mText = new String();
            }
            array.recycle();
        }

        mNormalPaint.setAntiAlias(true);
        mNormalPaint.setColor(mNormalColor);
        mNormalPaint.setTextSize(mTextSize);
        mNormalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mNormalPaint.setTextAlign(Paint.Align.CENTER);
        // Only the normal paint is measured, which is valid because all text paints use the same
        // mTextSize.
        mTextHeight = Math.abs(mNormalPaint.getFontMetrics().ascent);

        mSolidPaint.setAntiAlias(true);
        mSolidPaint.setStyle(Paint.Style.FILL);
        mSolidPaint.setColor(mSolidColor);
        mSolidPaint.setTextSize(mTextSize);
        mSolidPaint.setTextAlign(Paint.Align.CENTER);

        mSuccessPaint.setAntiAlias(true);
        mSuccessPaint.setStyle(Paint.Style.FILL);
        mSuccessPaint.setColor(mSuccessColor);
        mSuccessPaint.setTextSize(mTextSize);
        mSuccessPaint.setTextAlign(Paint.Align.CENTER);

        mFailPaint.setAntiAlias(true);
        mFailPaint.setStyle(Paint.Style.FILL);
        mFailPaint.setTextAlign(Paint.Align.CENTER);
        mFailPaint.setColor(mFailColor);
        mFailPaint.setTextSize(mTextSize);

        mProcessBackPaint.setAntiAlias(true);
        mProcessBackPaint.setStyle(Paint.Style.FILL);
        mProcessBackPaint.setColor(mProcessBackColor);
        mProcessBackPaint.setTextSize(mTextSize);
        mProcessBackPaint.setTextAlign(Paint.Align.CENTER);

        mProcessTextPaint.setAntiAlias(true);
        mProcessTextPaint.setStyle(Paint.Style.FILL);
        mProcessTextPaint.setColor(mProcessTextColor);
        mProcessTextPaint.setTextSize(mTextSize);
        mProcessTextPaint.setTextAlign(Paint.Align.CENTER);

        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_WIDTH);
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setTextSize(mTextSize);
        mStrokePaint.setTextAlign(Paint.Align.CENTER);

        mActivePaint.setAntiAlias(true);
        mActivePaint.setColor(mActiveColor);
        mActivePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mActivePaint.setTextSize(mTextSize);
        mActivePaint.setTextAlign(Paint.Align.CENTER);

        activeTextPaint.setAntiAlias(true);
        activeTextPaint.setColor(mActiveColor);
        activeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activeTextPaint.setTextSize(mTextSize);
        activeTextPaint.setTextAlign(Paint.Align.CENTER);

        // Alpha goes 0 to 255, holds, then back to 0 within each 1200 ms cycle; -1 repeats it
        // forever.
        alphaAnimator = ValueAnimator.ofInt(0, 255, 255, 0);
        alphaAnimator.setDuration(1200);
        alphaAnimator.setRepeatCount(-1);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //更新透明度
                alphaValue = (int)animation.getAnimatedValue();
                //更新圆心坐标
                if (activeRectDirection) {
                    activeRectPosition += ACTIVE_STEP;
                    // Bounce at the rect ends. Example: width 200, height 48, margin 4 give left
                    // 28 and right 172, so one 144 px pass takes 9 frames at 16 px.
                    if (activeRectPosition > mDrawRect.right) {
                        activeRectPosition = mDrawRect.right;
                        activeRectDirection = false;
                    }
                } else {
                    activeRectPosition -= ACTIVE_STEP;
                    if (activeRectPosition < mDrawRect.left) {
                        activeRectPosition = mDrawRect.left;
                        activeRectDirection = true;
                    }
                }
                // postInvalidate rather than invalidate, so the redraw request does not depend on
                // the calling thread.
                postInvalidate();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //recalc parameters
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        mStrokePath.reset();
        //绘制路径
        mStrokePath.moveTo(mViewHeight / 2.0f + margin, margin);
        mStrokePath.lineTo(mViewWidth - mViewHeight / 2.0f - margin, margin);
        mStrokePath.arcTo(mViewWidth - mViewHeight - margin, margin, mViewWidth - margin, mViewHeight - margin, 270, 180, false);
        mStrokePath.lineTo(mViewHeight / 2.0f + margin, mViewHeight - margin);
        mStrokePath.arcTo(margin, margin, mViewHeight + margin, mViewHeight - margin, 90, 180, false);
        mStrokePath.close();

        mDrawPath.reset();
        // Every coordinate here is pulled one pixel inward, so clipped content stays inside the 2
        // px stroke of mStrokePath.
        mDrawPath.moveTo(mViewHeight / 2.0f + margin, margin + 1.0f);
        mDrawPath.lineTo(mViewWidth - mViewHeight / 2.0f - margin, margin + 1.0f);
        mDrawPath.arcTo(mViewWidth - mViewHeight - margin - 1.0f, margin + 1.0f, mViewWidth - margin - 1.0f, mViewHeight - margin - 1.0f, 270, 180, false);
        mDrawPath.lineTo(mViewHeight / 2.0f + margin + 1.0f, mViewHeight - margin - 1.0f);
        mDrawPath.arcTo(margin + 1.0f, margin + 1.0f, mViewHeight + margin - 1.0f, mViewHeight - margin - 1.0f, 90, 180, false);
        mDrawPath.close();

        mDrawRect.left = mViewHeight / 2.0f + margin;
        mDrawRect.top = margin + 1.0f;
        mDrawRect.right = mViewWidth - mViewHeight / 2.0f - margin;
        mDrawRect.bottom = mViewHeight - margin - 1.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //笔刷
        canvas.drawPath(mStrokePath, mSolidPaint);
        canvas.drawPath(mStrokePath, mStrokePaint);

        //裁剪到圆角矩形内部
        canvas.clipPath(mDrawPath);

        switch (mode) {
            case ACTIVE:
                //如果是活动状态，绘制透明的圆形
                mActivePaint.setAlpha(255>>2);
                // Radius H/2 - margin matches the end arcs, so the circle fills the pill's height
                // while it moves.
                canvas.drawCircle(activeRectPosition, mViewHeight / 2.0f, mViewHeight / 2.0f - margin, mActivePaint);
                activeTextPaint.setAlpha(alphaValue);
                canvas.drawText(mText, mViewWidth / 2.0f, mViewHeight / 2.0f + mTextHeight / 2, activeTextPaint);
                break;
            case SUCCESS:
                //成功，绘制绿色的文本
                canvas.drawText(mText, mViewWidth / 2.0f, mViewHeight / 2.0f + mTextHeight / 2, mSuccessPaint);
                break;
            case FAIL:
                canvas.drawText(mText, mViewWidth / 2.0f, mViewHeight / 2.0f + mTextHeight / 2, mFailPaint);
                //失败，绘制红色文本
                break;
            case PROGRESS:
                //绘制进度
                canvas.drawRect(margin, mDrawRect.top, progress * (mViewWidth - margin) / 100.0f, mDrawRect.bottom, mProcessBackPaint);
                canvas.drawText(mText, mViewWidth / 2.0f, mViewHeight / 2.0f + mTextHeight / 2, mProcessTextPaint);
                break;
            default:
                //正常，绘制文本
                canvas.drawText(mText, mViewWidth / 2.0f, mViewHeight / 2.0f + mTextHeight / 2, mNormalPaint);
                break;
        }
    }

    public void normal(String logs) {
        mode = StatusMode.NORMAL;
        mText = logs;
        invalidate();
    }

    public void active(String logs) {
        // No invalidate here; redraws come from the animator's update listener once it runs.
        mode = StatusMode.ACTIVE;
        mText = logs;
        // Skipping start() while running keeps the fade and the circle's sweep from restarting on
        // repeated calls.
        if (!alphaAnimator.isRunning()) {
            alphaAnimator.start();
        }
    }

    public void success(String logs) {
        mode = StatusMode.SUCCESS;
        mText = logs;
        // end() jumps the animator to its final value and stops it, so no further frames move the
        // circle or change the alpha.
        if (alphaAnimator.isRunning()) {
            alphaAnimator.end();
        }
        invalidate();
    }

    public void fail(String logs) {
        mode = StatusMode.FAIL;
        mText = logs;
        if (alphaAnimator.isRunning()) {
            alphaAnimator.end();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the animation when a view still in active mode returns to a window after a
        // detach cancelled it.
        if (mode == StatusMode.ACTIVE && !alphaAnimator.isRunning()) {
            alphaAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (alphaAnimator.isRunning()) {
            // Cancelling here stops the animator's frame callbacks and redraws while the view has
            // no window.
            alphaAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public boolean isFailed() {
        return mode == StatusMode.FAIL;
    }

    private int progress = 0;
    /**
     * Inset of the outline from each view edge in pixels; Java initialises it before any
     * constructor runs, so onLayout sees 4 even though it is declared this late.
     */
    private int margin = 4;

    public void progress(int progress, String logs) {
        mode = StatusMode.PROGRESS;
        // Values are clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0, keeping the bar
        // inside the pill.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        this.progress = progress;
        mText = logs;
        invalidate();
    }

    /**
     * Same clamping as above, but the current text is kept, so only the bar length changes.
     */
    public void progress(int progress) {
        mode = StatusMode.PROGRESS;
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        this.progress = progress;
        invalidate();
    }
}
