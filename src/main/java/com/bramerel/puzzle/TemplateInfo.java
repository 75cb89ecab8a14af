/*
 * Holds one puzzle template's index, thumbnail, type and design size, together with its photo
 * regions as polygons. addClipRegion appends to mClips and mRects together, so getRect(i) is
 * always the bounding box of getClips().get(i).
 */
package com.bramerel.puzzle;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class TemplateInfo {
	protected int mIndex = 0;
	protected String mThumb = null;
	protected int mType = 0;

	protected int mDesignWidth = 0;
	protected int mDesignHeight = 0;
	protected ArrayList<ArrayList<PointF>> mClips = new ArrayList<ArrayList<PointF>>();
	protected ArrayList<RectF> mRects = new ArrayList<RectF>();

	public TemplateInfo(int index, String thumb, int type, int designWidth, int designHeight) {
		this.mIndex = index;
		this.mThumb = thumb;
		this.mType = type;
		this.mDesignWidth = designWidth;
		this.mDesignHeight = designHeight;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getDesignWidth() {
		return mDesignWidth;
	}

	public int getDesignHeight() {
		return mDesignHeight;
	}

	/**
	 * Returns null instead of throwing when the index is out of range.
	 */
	public final RectF getRect(int regionIndex) {
		if ( mRects == null || regionIndex < 0 
				|| regionIndex >= mRects.size() ) {
			return null;
		}
		return mRects.get(regionIndex);
	}

	// 返回各区域的多边形顶点列表
	public ArrayList<ArrayList<PointF>> getClips() {
		return mClips;
	}

	// 添加一个多边形区域，并记录其外接矩形；点数不足或外接矩形为空时忽略
	public void addClipRegion(ArrayList<PointF> clipPoints) {
		// A region needs at least three points.
		if (clipPoints == null || clipPoints.size() <= 2) {
			return;
		}
		RectF rect = new RectF();
		// The box starts at the first point and grows outward; for example, (0,0), (10,0), (10,5)
		// give left 0, top 0, right 10, bottom 5.
		rect.left = rect.right = clipPoints.get(0).x;
		rect.top = rect.bottom = clipPoints.get(0).y;
		for(int i = 1; i < clipPoints.size(); ++i) {
			PointF pt = clipPoints.get(i);
			if ( pt.x < rect.left ) {
				rect.left = pt.x;
			}
			if ( pt.x > rect.right ) {
				rect.right = pt.x;
			}
			if ( pt.y < rect.top ) {
				rect.top = pt.y;
			}
			if ( pt.y > rect.bottom ) {
				rect.bottom = pt.y;
			}
		}
		// A flat region, such as (0,0), (5,0), (9,0) where top equals bottom, is dropped.
		if (rect.left >= rect.right || rect.top >= rect.bottom) {
			return;
		}
		mRects.add(rect);
		mClips.add(clipPoints);
	}

}
