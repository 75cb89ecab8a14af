/*
 * Holds an image's placement as a center point, rotation angle and scale, and lets it pass between
 * Android components as a Parcelable. writeToParcel and CREATOR handle the four floats in one
 * fixed order.
 */
package com.bramerel.puzzle;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageStatus implements Parcelable {

	/** 图像中心点 X */
	private float centerX;
	/** 图像中心点 Y */
	private float centerY;
	/** 图像旋转角度 */
	private float degree;
	/** 图像缩放比例 */
	private float scale;

	public ImageStatus() {
		// The defaults put the center at the origin with no rotation and a scale of 1, so an unset
		// status means natural size.
		this(0.0f, 0.0f, 0.0f, 1.0f, -1);
	}

	public ImageStatus(float x, float y, float degree, float scale, int index) {
		centerX = x;
		centerY = y;
		this.degree = degree;
		this.scale = scale;
	}
	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public void setCenterPoint(float x, float y) {
		centerX = x;
		centerY = y;
	}

	public float getDegree() {
		return degree;
	}

	public void setDegree(float degree) {
		this.degree = degree;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order is centerX, centerY, degree, scale. createFromParcel reads in the same order, so
	 * changing either side swaps values.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(centerX);
		out.writeFloat(centerY);
		out.writeFloat(degree);
		out.writeFloat(scale);
	}

	public static final Parcelable.Creator<ImageStatus> CREATOR = new Parcelable.Creator<ImageStatus>() {

		public ImageStatus createFromParcel(Parcel in) {
			ImageStatus s = new ImageStatus();
			s.centerX = in.readFloat();
			s.centerY = in.readFloat();
			s.degree = in.readFloat();
			s.scale = in.readFloat();
			return s;
		}

		public ImageStatus[] newArray(int size) {
			return new ImageStatus[size];
		}
	};
}
