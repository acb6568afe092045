/*
 * Draws a vertical bar for the device volume and, inside it, the game volume as a share of that
 * level. setLevels stores both fractions and requests a redraw. onDraw fills the background, then
 * the device bar in the primary colour and the game bar in the accent colour, both rising from the
 * bottom of the padded area.
 */
package com.brarato.fidchell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

public class VolumeView extends View {

	private Paint darkPaint,primaryPaint,accentPaint;
	private float volume,ratio;
	
	public VolumeView(Context context) 
	{
		super(context);
		initPaints();
	}

	public VolumeView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initPaints();
	}

	public VolumeView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints()
	{
		darkPaint=new Paint();
		darkPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
		darkPaint.setStyle(Style.FILL_AND_STROKE);
		
		primaryPaint=new Paint();
		primaryPaint.setColor(getResources().getColor(R.color.colorPrimary));
		primaryPaint.setStyle(Style.FILL);
		
		accentPaint=new Paint();
		accentPaint.setColor(getResources().getColor(R.color.colorAccent));
		accentPaint.setStyle(Style.FILL);
		
	}
	
	/**
	 * Both values are fractions from 0 to 1, and gameVolume scales deviceVolume rather than being
	 * drawn on its own.
	 */
	public void setLevels(float deviceVolume,float gameVolume)
	{
		volume=deviceVolume;
		ratio=gameVolume;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		canvas.drawRect(0,0,getWidth(),getHeight(),darkPaint);
		
		// Adjust according to the padding
		int p_left=getPaddingLeft();
		int p_top=getPaddingTop();
		int p_right=getPaddingRight();
		int p_bottom=getPaddingBottom();
		
		canvas.translate(p_left,p_top);
		
		int w=getWidth()-p_left-p_right;
		float h=getHeight()-p_top-p_bottom;
		
		// Bars grow upward, and top is measured from the top edge. For example, height 100 with
		// device 0.8 and game 0.5 gives a primary bar from 20 to 100 and an accent bar from 60 to
		// 100.
		float top=h*(1-volume);
		canvas.drawRect(0,top,w,h,primaryPaint);
		top=h*(1-volume*ratio);
		canvas.drawRect(0,top,w,h,accentPaint);
	}
    
	@Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) 
	{		
		super.onSizeChanged(w, h, oldw, oldh);
		// The paints are rebuilt on each size change, reading the colour resources again.
		initPaints();
	}
}
