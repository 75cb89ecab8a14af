/*
 * Draws a frame bitmap with polygon holes cut out for each clip, and outlines the selected clip in
 * red. Touches are tested against the lasso shapes in list order. A press inside one makes its
 * index the selection and asks for a redraw, and onDraw uses that index to outline the clip at the
 * same position.
 */
package com.bramerel.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.puzzle.util.Lasso;

import java.util.ArrayList;

public class LaceView extends View {

	private Bitmap			mLaceBitmap	= null;
	private Path			mPath		= new Path();
	private Paint 			mPaint	= new Paint();
	
	private ArrayList<ArrayList<PointF>> mRegion	= null;
	/**
	 * Each entry is one closed polygon in view coordinates, and a lasso's index selects the clip
	 * at that same index.
	 */
	private ArrayList<ArrayList<PointF>> mClips	= new ArrayList<ArrayList<PointF>>();
	
	private ArrayList<Lasso> mLasso = new ArrayList<Lasso>();
	
	/**
	 * -1 means no selection. onDraw skips the outline for any index outside mLasso.
	 */
	private int mSelClipIndex = -1;
	private boolean mShowSelClip = true;
	
	public LaceView(Context context) {
		this(context, null);
	}

	public LaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.RED);
    	mPaint.setStrokeWidth(8);  
    	mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(0, 0);
		
	    for (int j = 0; j < mClips.size(); ++j) {
	            // mPath is shared by every polygon, so it is reset here. Without the reset,
	            // earlier polygons would be clipped again.
	            mPath.reset();
	            for (int i = 0; i < mClips.get(j).size(); ++i) {
	                if (i == 0)
	                    mPath.moveTo(mClips.get(j).get(i).x, mClips
	                            .get(j).get(i).y);
	                else
	                    mPath.lineTo(mClips.get(j).get(i).x, mClips
	                            .get(j).get(i).y);
	            }
	            mPath.close();
	            // DIFFERENCE removes the polygon from the drawable area, so the bitmap shows a
	            // hole there. Holes build up until restore.
	            canvas.clipPath(mPath, Region.Op.DIFFERENCE);
	        }

	        if (mLaceBitmap != null)
	            canvas.drawBitmap(mLaceBitmap, 0, 0, null);
	        
	        if (mShowSelClip) {
	        	if (mSelClipIndex >= 0 && mSelClipIndex < mLasso.size()) {
	        		// The range check uses mLasso, so mClips needs at least as many entries as
	        		// mLasso.
	        		ArrayList<PointF> clip = mClips.get(mSelClipIndex);
		        	
		        	mPath.reset();
					for (int i = 0; i < clip.size(); ++i) {
						if (i == 0)
							mPath.moveTo(clip.get(i).x, clip.get(i).y);
						else
							mPath.lineTo(clip.get(i).x, clip.get(i).y);
					}
					mPath.close();
					
					canvas.drawPath(mPath, mPaint);
				}
	        }
	        
	        canvas.restore();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no lassos, every event is consumed without a selection.
		if (mLasso.size() <= 0) {
			return true;
		}
		
		for (int i = 0; i < mLasso.size(); ++i) {
			// Only the first lasso that contains the point counts.
			if (mLasso.get(i).contains(ev.getX(), ev.getY())) {
				
				switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mSelClipIndex = i;
					invalidate();
					break;
				}
				
				return super.onTouchEvent(ev);
			}
		}
		
		return true;
	}
}
