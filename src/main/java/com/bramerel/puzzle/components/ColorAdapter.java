/*
 * Supplies a grid with one swatch cell per colour, each an ImageView showing a ColorDrawable. A
 * boolean array the same length marks checked positions, and setChecked redraws the grid. The
 * static cell helper creates or reuses a cell and sets its frame, and ImageAdapter uses it too, so
 * both grids look alike.
 */
package com.bramerel.puzzle.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bramerel.puzzle.util.DensityUtils;

/**
 * One swatch cell per colour.
 */
public class ColorAdapter extends BaseAdapter {

	/** The frame that marks a checked cell: purple, apart from every swatch and picture. */
	static final int CHECKED_COLOR = Color.rgb(123, 31, 162);

	private final Context mContext;

	private final int[] mColors;

	/**
	 * One flag per colour. A position outside the colour array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] mChecked;

	public ColorAdapter(Context context, int[] colors) {
		mContext = context;
		// A null list gives an empty grid. The array is kept as given.
		mColors = colors == null ? new int[0] : colors;
		mChecked = new boolean[mColors.length];
	}

	public void setChecked(int position, boolean checked) {
		mChecked[position] = checked;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mColors.length;
	}

	@Override
	public Object getItem(int position) {
		return mColors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView cell = cell(mContext, convertView, mChecked[position]);
		cell.setImageDrawable(new ColorDrawable(mColors[position]));
		return cell;
	}

	/**
	 * A grid cell with a thin grey frame around its picture, a broad coloured one when checked.
	 */
	static ImageView cell(Context context, View convertView, boolean checked) {
		// A reused view is assumed to be an ImageView made by this helper.
		ImageView cell = (ImageView) convertView;
		if (cell == null) {
			cell = new ImageView(context);
			// Height and width are only set on creation: 72dp high, the full column width.
			cell.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(context, 72)));
		}
		// The padding shows the background colour as a frame. At density 2 that is 8px of purple
		// when checked and 2px of light grey otherwise.
		int frame = DensityUtils.dip2px(context, checked ? 4 : 1);
		cell.setPadding(frame, frame, frame, frame);
		cell.setBackgroundColor(checked ? CHECKED_COLOR : Color.LTGRAY);
		return cell;
	}
}
