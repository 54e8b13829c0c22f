/*
 * Draws a row of equal cells, each a background bitmap with an icon centred in it, and marks one
 * cell as selected. setDrawable must run first: it decodes the bitmaps, selects cell 0 and builds
 * the cell rectangles through initSizes, which onLayout and onSizeChanged rerun when the size may
 * change. onDraw paints each cell with its checked or unchecked pair, and onTouchEvent turns a
 * quick press and release into a new selection, reported to the listener.
 */
package cn.com.quavilia.rsmultipleserverupload.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
 *    本控件为多项单选。所有项为相同大小。各项由背景按钮和功能按钮组成：未选中时，显示未选中背景和功能按钮，选中时，显示选中背景和功能按钮。
 * 	   采用drawable，需要传入一组功能按钮选中状态的ID值数组和一组未选中状态的ID值数组（个数相等），
 * 	       以及选中和未选中状态背景按钮这2个ID值。该控件中，在X，Y方向上，均分子项尺寸。
 *     功能按钮边长为子项宽度和高度中较小者的80%，居中显示。
 */
public class RadioGroupList extends View {

	public interface OnCheckedChangedListener{
		void onCheckedChanged(int index);
	}

	private float VW,VH;
	/**
	 * Number of cells; 0 until setDrawable succeeds, and the draw, touch and layout paths skip
	 * their work while it is 0.
	 */
	private int checkCount=0;
	private Bitmap[] checkedBmp,uncheckedBmp;
	private Bitmap checkedBackBmp,uncheckedBackBmp;
	/**
	 * The icon source rectangle comes from the first checked bitmap and is reused for every icon,
	 * so each icon is sampled over that region.
	 */
	private Rect bmpSrcRect,bmpBackSrcRect;
	private RectF bmpDestRect[],radioBackRect[];
	private OnCheckedChangedListener listener=null;
	/**
	 * checkedIndex stays -1 until setDrawable sets it to 0; downIndex holds the cell hit by the
	 * last press and is read on release.
	 */
	private int checkedIndex=-1,downIndex=-1;
	private Paint paint=new Paint(),testPaint=new Paint(Color.YELLOW);
	private final Context context;
	private boolean isHorizontal=true;
	private long downTime=0;

	public RadioGroupList(Context context){
		super(context);
		this.context=context;
	}
	
	public RadioGroupList(Context context,AttributeSet attrSet){
		super(context,attrSet);
		this.context=context;
	}
	
	public RadioGroupList(Context context,AttributeSet attrSet,int style){
		super(context,attrSet,style);
		this.context=context;
	}
	
	public void setDrawable(int[] checkedRes,int[] uncheckedRes,int backCheckedRes,int backUncheckedRes){
		// Missing or mismatched arrays empty the group (checkCount 0) and leave the previously
		// decoded bitmaps in place.
		if(checkedRes==null || uncheckedRes==null || checkedRes.length!=uncheckedRes.length){
			checkCount=0;
			return ;
		}	
		checkCount=checkedRes.length;
		if(checkCount==0)
			return ;
		checkedBmp=new Bitmap[checkCount];
		uncheckedBmp=new Bitmap[checkCount];
		Resources res=context.getResources();
		int k;
		for(k=0;k<checkCount;k++){
			checkedBmp[k]=BitmapFactory.decodeResource(res,checkedRes[k]);
			uncheckedBmp[k]=BitmapFactory.decodeResource(res,uncheckedRes[k]);
		}
		checkedBackBmp=BitmapFactory.decodeResource(res,backCheckedRes);
		if (checkedBmp.length>0 && checkedBmp[0]!=null) 
			bmpSrcRect=new Rect(0,0,checkedBmp[0].getWidth(),checkedBmp[0].getHeight());
		else
			bmpSrcRect = new Rect(0,0,0,0);
		bmpBackSrcRect=new Rect(0,0,checkedBackBmp.getWidth(),checkedBackBmp.getHeight());
		uncheckedBackBmp=BitmapFactory.decodeResource(res,backUncheckedRes);
		// A new drawable set always starts with the first cell selected, and the listener is not
		// called for it.
		checkedIndex=0;   //默认
		// The rectangles must exist before the redraw, because onDraw indexes radioBackRect and
		// bmpDestRect for every cell.
		initSizes();
		invalidate();
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangedListener listener){
		this.listener=listener;
	}
	
	public void setChecked(int index){
		if(checkCount<=index)
			throw new IllegalArgumentException("设置的选中下标大于单选组的长度");
		// The listener fires only on a real change; selecting the current index again does
		// nothing.
		if(checkedIndex!=index){
			checkedIndex=index;
			invalidate();  			
			if(listener!=null)
				listener.onCheckedChanged(index);				
		}
	}

	protected void onDraw(Canvas canvas) {
		paint.setAntiAlias(true);
		for(int m=0;m<checkCount;m++){
			if(m==checkedIndex)  {
				canvas.drawBitmap(checkedBackBmp, bmpBackSrcRect, radioBackRect[m], paint);
				canvas.drawBitmap(checkedBmp[m], bmpSrcRect, bmpDestRect[m],paint);
			}else{
				canvas.drawBitmap(uncheckedBackBmp,bmpBackSrcRect,radioBackRect[m],paint);
				canvas.drawBitmap(uncheckedBmp[m], bmpSrcRect, bmpDestRect[m], paint);
			}
		}
	}    
	
	public boolean onTouchEvent(MotionEvent event) {
		if(checkCount<=0)
			return super.onTouchEvent(event);
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				for(int k=0;k<checkCount;k++){
					if(radioBackRect[k].contains(event.getX(), event.getY())){
						downIndex=k;
						downTime=System.currentTimeMillis();
						return true;
					}
				}
				// Returning true even for a press outside every cell keeps the following ACTION_UP
				// coming to this view.
				return true;   //按到空白部分
			case MotionEvent.ACTION_UP:
				// Only a release within 500 ms of the press selects. downTime is reset to 0
				// afterwards, so an ACTION_UP with no tracked press gives a huge elapsed time and
				// is ignored.
				if(System.currentTimeMillis()-downTime<500){
					if(downIndex!=checkedIndex){
						checkedIndex=downIndex;					
						if(listener!=null)
							listener.onCheckedChanged(downIndex);
					}
					checkedIndex=downIndex;
					invalidate();						
				}			
				downTime=0;
				return true;
		}
		return true;
	}   //消费掉所有事件
	
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		initSizes();
	}
	
	private void initSizes(){
		VW=getWidth();
		VH=getHeight();
		if(checkCount==0)
			return ;			
		// The arrays are reallocated only when the cell count changes; otherwise the existing
		// RectF objects are updated in place.
		if(radioBackRect==null || radioBackRect.length!=checkCount){			
			radioBackRect=new RectF[checkCount];
			bmpDestRect=new RectF[checkCount];			
		}
		// The smaller of one cell's width and height, scaled to 40%, is half the icon side, so
		// each icon spans 80% of that size.
		float mw=(isHorizontal ? Math.min(VW/checkCount, VH) : Math.min(VW, VH/checkCount));
		mw=mw*0.4f;  //边长一半
		int k;			
		if(isHorizontal){
			for(k=0;k<checkCount;k++){
				if(radioBackRect[k]==null)
					radioBackRect[k]=new RectF();
				radioBackRect[k].left=VW*k/checkCount;
				radioBackRect[k].top=0;
				radioBackRect[k].right=VW*(k+1)/checkCount;
				radioBackRect[k].bottom=VH;
			}
			for(k=0;k<checkCount;k++){
				if(bmpDestRect[k]==null)
					bmpDestRect[k]=new RectF();
				// Example: VW 300, VH 100 and 3 cells give mw 40; cell 1 spans x 100 to 200, and
				// its icon spans x 110 to 190 and y 10 to 90.
				bmpDestRect[k].left=VW*k/checkCount+VW/checkCount/2-mw; 
				bmpDestRect[k].top=VH/2-mw; 
				bmpDestRect[k].right=VW*k/checkCount+VW/checkCount/2+mw; 
				bmpDestRect[k].bottom=VH/2+mw;
			}
		}else{			
			for(k=0;k<checkCount;k++){
				if(radioBackRect[k]==null)
					radioBackRect[k]=new RectF();
				radioBackRect[k].left=0;
				radioBackRect[k].top=VH*k/checkCount;
				radioBackRect[k].right=VW;
				radioBackRect[k].bottom=VH*(k+1)/checkCount;
			}
			for(k=0;k<checkCount;k++){
				if(bmpDestRect[k]==null)
					bmpDestRect[k]=new RectF();
				bmpDestRect[k].left=VW/2-mw;  
				// Each icon is centred at the middle of cell k's vertical span,
				// VH*(k+0.5)/checkCount.
				bmpDestRect[k].top=VH*k*1f/checkCount+(VH/2)/checkCount-mw;  
				bmpDestRect[k].right=VW/2+mw;  
				bmpDestRect[k].bottom=VH*k*1f/checkCount+(VH/2)/checkCount+mw;
			}
		}			
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initSizes();
	}
	

}
