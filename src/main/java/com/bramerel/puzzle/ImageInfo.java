/*
 * Parcelable record of one selected image: its url, selection flag, the instance id of the view
 * that shows it, and one ImageStatus plus one first-enter flag per layout type. Both arrays are
 * sized PuzzleAreaLayout.PT_TYPE_COUNT. writeToParcel and CREATOR must use the same field order:
 * id, flag, url, each status, then the flag array. The selection-strip view is not written, so a
 * copy rebuilt from a parcel has none.
 */
package com.bramerel.puzzle;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * ImagePuzzle 体系内记录拼图作用在小图上的信息类
 *
 */
public class ImageInfo implements Parcelable {

	// Selected List Item off this image
	private View mSelListItem = null;

	/**
	 * ChoosePhotoActivity keeps only 0 and 1 and uses -1 for incoming images the user removed.
	 */
	private int  mFlag = 1;

	/**
	 * SingleTouchView的 InstId
	 */
	private int mImgViewId;

	/**
	 * img Url
	 */
	private String mUrl;

	private boolean[]  mFirstEnter = new boolean[PuzzleAreaLayout.PT_TYPE_COUNT];

	private ImageStatus[] mStatus=new ImageStatus[PuzzleAreaLayout.PT_TYPE_COUNT];
	
	 public ImageInfo(){
		 resetFirstEnter(); // mFirstEnter = true
		 initStatus();
	 }



	private void initStatus(){
		for( int i = 0; i < mStatus.length; ++i) {
			mStatus[i] = new ImageStatus();
		}
	}

	public void resetFirstEnter(){
		for(int i = 0;i<mFirstEnter.length; ++i) {
			mFirstEnter[i] = true;
		}

	}

	/**
	 * An out-of-range index returns false instead of throwing.
	 */
	public boolean isFirstEnter(int idx){
		if(idx>-1 &&
				idx<PuzzleAreaLayout.PT_TYPE_COUNT){
			return mFirstEnter[idx];
		}else{
			return false;
		}
	}

	public void setFirstEnter(int idx,boolean set){
		if(idx>-1 && idx<PuzzleAreaLayout.PT_TYPE_COUNT){
			mFirstEnter[idx] = set;
		}
	}
	
	
	public int getImgViewId() {
		return mImgViewId;
	}

	/**
	 * A null view stores -1, and isInfoOf then matches only a view whose instance id is -1.
	 */
	public void setImgView(SingleTouchView imgView) {
		
		if(imgView == null){
			mImgViewId = -1;
		}else{
		
			mImgViewId =imgView.getInstId();
		}
	}
	
	
	public boolean isInfoOf(SingleTouchView v){
		
		if(v==null){
			return false;
		}
		
		return (v.getInstId()== mImgViewId);
		
	}
	
	public ImageStatus getStatus(int idx) {
		if(idx< 0 || idx >= mStatus.length ){
			return null;
		}
		return mStatus[idx];
	}
	
	/**
	 * idx must be within 0 to PT_TYPE_COUNT - 1; unlike getStatus, there is no range check here.
	 */
	public void setStatus(int idx,float cx,float cy,float rotation,float scale,int imgResId) {
		mStatus[idx].setCenterPoint(cx,cy);
		mStatus[idx].setDegree(rotation);
		mStatus[idx].setScale(scale);
	}

	public View getSelListItem() {
		return mSelListItem;
	}

	public void setSelListItem(View selListItem) {
		this.mSelListItem = selListItem;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public static final Parcelable.Creator<ImageInfo> CREATOR
        = new Parcelable.Creator<ImageInfo>() {
        public ImageInfo createFromParcel(Parcel in) {
     	   // The constructor's fresh statuses are replaced below by the parceled ones.
     	   ImageInfo ii= new ImageInfo();
     	   ii.mImgViewId=in.readInt();
     	   ii.mFlag=in.readInt();
     	   ii.mUrl=in.readString();

     	   for(int i=0;i<ii.mStatus.length;i++) {
			   ii.mStatus[i]=ImageStatus.CREATOR.createFromParcel(in);
		   }

			// Reads into the existing array; its length must equal the one written, which holds
			// while both sides use PT_TYPE_COUNT.
			in.readBooleanArray(ii.mFirstEnter);
			return ii;
        }

        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mImgViewId);
		out.writeInt(mFlag);
		out.writeString(mUrl);
		for(int i=0;i<mStatus.length;i++) {
			mStatus[i].writeToParcel(out, flags);
		}
		out.writeBooleanArray(mFirstEnter);
	}
}
