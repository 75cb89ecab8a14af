/*
 * Keeps a set of movable photo views in sync with a list of image records and places them for a
 * collage. loadSuccess posts a message whose handler runs loadImage. That pass drops records with
 * a negative flag along with their views, removes any view no record claims, and starts an
 * asynchronous image load for each record with a positive flag. Each load callback adds or drops
 * its view; once the loaded and unchanged counts reach the valid count, updateImageViews lays the
 * views out and afterImagesLayout fires. In free mode a view is either placed in a free-template
 * slot or restored from the status that saveImageStatus wrote into its record.
 */
package com.bramerel.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bramerel.puzzle.util.ImageLoader;
import com.bramerel.puzzle.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class PuzzleAreaLayout extends FrameLayout {
    private static final String TAG = "PuzzleAreaLayout";
    /**
     * Message code that the handler maps to a loadImage pass.
     */
    protected final int MESSAGE_TYPE_LOADIMAGE_START = 1;
    public static final int PT_TYPE_INVALID = -1;
    public static final int PT_TYPE_FREE = 0;
    public static final int PT_TYPE_TEMPLATE = 1;
    public static final int PT_TYPE_COUNT = 2;
    protected int mPuzzleType = PT_TYPE_FREE;
    /**
     * One entry per puzzle type, indexed by the PT_TYPE_* values; the constructor sets every entry
     * to true.
     */
    protected boolean[] mFirstEnter = new boolean[PT_TYPE_COUNT];
    /**
     * Starts true, so the first layout pass asks the listener for a template change and places
     * every view afresh.
     */
    private boolean mPhotoCountChanged = true;
    protected final Random mRandom = new Random(System.currentTimeMillis());
    protected LayoutInflater m_inflater = null;
    protected ArrayList<ImageInfo> mImgInfos = null;
    protected TemplateInfo mTemplateInfo = null;
    private ImageLoader mImageLoader = null;
    /**
     * Filled through setFreeTempInfo, from inside the listener's onFreeTemplateInfo callback, and
     * read right after that callback returns; setTemplate also sets it.
     */
    private TemplateInfo mFreeTempInfo = null;

    public void setTemplateListener(TemplateListener l) {
        mTemplateListener = l;
    }

    public void setFreeTempInfo(TemplateInfo info) {
        mFreeTempInfo = info;
    }

    /**
     * 加图片结束后的监听器
     */
    public interface OnImagesLayout {
        void afterImagesLayout();
    }

    /**
     * 模板监听器
     */
    public interface TemplateListener {
        void onNeedTemplateChange();// 模板变化通知，由getMode得知类型

        void onFreeTemplateInfo();   // 设置自由模式模板
    }

    TemplateListener mTemplateListener = null;

    /**
     * Runs once per finished load. A null bitmap drops both the record and its view, but it still
     * counts as loaded, so the completion check is still reached. For example, with 2 unchanged
     * records and 3 new ones the valid count is 5, and the third callback makes 3 + 2 == 5 and
     * triggers the layout.
     */
    private ImageLoader.OnImageLoaderListener mImageLoaderListener = new ImageLoader.OnImageLoaderListener() {
        @Override
        public void onLoadSucess(View view, Bitmap bitmap) {
            if (view == null && !(view instanceof SingleTouchView)) {
                return;
            }
            SingleTouchView imgView = (SingleTouchView) view;
            if (bitmap == null) {
                //加载失败，
                mImgInfos.remove(imgView.getImgInfo());
                removeView(imgView);
            } else {
                imgView.setImageBitmap(bitmap);
                addView(imgView);
            }
            mCountImgLoaded++;
            if (mCountImgLoaded + mCountImgOrigin == mCountImgValid) {
                updateImageViews(true, mCountImgDeleted > 0);
                if (mOnImagesLayout != null) {
                    mOnImagesLayout.afterImagesLayout();
                }
            }
        }
    };
    private OnImagesLayout mOnImagesLayout = null;
    /**
     * Focus changes only in free mode; other modes leave focus untouched.
     */
    protected SingleTouchView.OnFocusListener onFocusImg = new SingleTouchView.OnFocusListener() {
        @Override
        public void OnFocus(SingleTouchView imgView) {
            if (imgView != null) {
                if (mPuzzleType == PT_TYPE_FREE) {
                    FocusChild(imgView);
                }
            }
        }
    };
    /**
     * In free mode a double tap toggles the image's mirrored state.
     */
    protected SingleTouchView.OnDoubleClickListener onDoubleClickShowMenu = new SingleTouchView.OnDoubleClickListener() {
        @Override
        public void OnDoubleClick(SingleTouchView imgView) {
            if (imgView == null) {
                return;
            }
            Log.i(TAG, "OnDoubleClick(" + imgView + ")");
            if (mPuzzleType == PT_TYPE_FREE) {
                imgView.setFlip(!imgView.isFlip());
            }
        }
    };
    protected View.OnClickListener onClickShowMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null || !(v instanceof SingleTouchView)) {
                return;
            }
            Log.i(TAG, "onClick(" + v + ")");
        }
    };

    /**
     * Returns true, consuming the long press, only when the mode is not free.
     */
    protected View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v == null || !(v instanceof SingleTouchView)) {
                return false;
            }
            Log.i(TAG, "onLongClickL(" + v + ")");
            return mPuzzleType != PT_TYPE_FREE;
        }
    };
    /**
     * A handler created with no looper belongs to the looper of the thread that builds the layout,
     * so loadImage runs on that thread after the current message finishes.
     */
    protected MyHandler handler = new MyHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_TYPE_LOADIMAGE_START) {
                long time = System.currentTimeMillis();
                loadImage();
                Log.i(TAG, "loadImage times: " + ((System.currentTimeMillis() - time) / 1000.0f) + "s.");
            }
        }
    };

    public void setOnImagesLayout(OnImagesLayout l) {
        mOnImagesLayout = l;
    }

    public void setLayoutInflater(LayoutInflater inflater) {
        m_inflater = inflater;
    }

    /**
     * A null list is ignored and the previous list is kept; the list is held by reference, so
     * loadImage removes entries from the caller's own list.
     */
    public void setImages(ArrayList<ImageInfo> images) {
        if (images == null) {
            return;
        }
        mImgInfos = images;
    }

    public PuzzleAreaLayout(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
        if (mImageLoader != null) {
            mImageLoader.setOnImageLoaderListener(mImageLoaderListener);
        }
        // Every mode starts out marked as entered for the first time.
        for (int i = 0; i < mFirstEnter.length; i++) {
            mFirstEnter[i] = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow()");
        // Each attach to a window starts a new load pass.
        loadSuccess();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is acted on, but true is returned for every event so the layout keeps
        // receiving the rest of the gesture.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                actionDown(event);
                break;
            default:
                break;
        }
        return true;
    }

    protected boolean actionDown(MotionEvent event) {
        // A touch that reaches the layout itself clears focus from every photo.
        FocusChild(null);
        return true;
    }

    /**
     * Unfocuses every other SingleTouchView child, then focuses the target and raises it to the
     * top of the z-order; passing null just clears focus from all of them.
     */
    public void FocusChild(SingleTouchView imgView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SingleTouchView) {
                SingleTouchView img = (SingleTouchView) child;
                if (img == imgView) {

                } else {
                    if (img != null) {
                        img.setFocus(false);
                    }
                }
            }
        }
        if (imgView != null) {
            // A view that already has focus is not raised again.
            if (!imgView.isFocus()) {
                imgView.setFocus(true);
                bringChildToFront(imgView);
            }
        }
    }

    /**
     * 图片数量是否发生变化
     */
    public boolean isPhotoCountChanged() {
        return mPhotoCountChanged;
    }

    /**
     * 设置图片数量是否发生变化
     */
    public void setPhotoCountChanged(boolean photoCountChanged) {
        mPhotoCountChanged = photoCountChanged;
    }

    public int getMode() {
        return mPuzzleType;
    }

    /**
     * Copies each photo's current centre, rotation and scale into its record under the given mode,
     * for restoreLastFree to read back later.
     */
    public void saveImageStatus(int mode) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SingleTouchView) {
                SingleTouchView imgView = (SingleTouchView) child;
                saveImageStatus(mode, imgView);
            }
        }
    }

    private void saveImageStatus(int mode, SingleTouchView imgView) {
        ImageInfo imgInfo = imgView.getImgInfo();
        PointF center = imgView.getCenterPoint();
        float degree = imgView.getDegree();
        float scale = imgView.getScale();
        imgInfo.setStatus(mode, center.x, center.y, degree, scale, -1);
    }

    /**
     * 删除 flag < 0 的图片
     * flag == 0 的图片保持不变，flag > 0 的图片新建 SingleTouchView 并加载
     */
    protected void loadImage() {
        // The counters are reset on each pass, so the completion check in the load callback
        // compares only this pass's counts.
        mCountImgOrigin = 0;
        mCountImgLoaded = 0;
        mCountImgDeleted = 0;
        // With no records the pass stops here and the existing views stay as they are.
        if (mImgInfos == null || mImgInfos.size() <= 0) {
            return;
        }
        // 此时mImgInfos中存放的是本次的所有图片的信息， imgInfo.getImgView()中包含所有之前的信息
        // !!!!!!!!!!!!!!!!!!1 先删除 flag < 0 的图片
        for (int i = 0; i < mImgInfos.size(); ) {
            ImageInfo imgInfo = mImgInfos.get(i);
            int flag = imgInfo.getFlag();
            if (flag >= 0) {
                i++;
                continue;
            }// 不满足一下，则 flag < 0, 删除，并且删除i
            // At most one view is removed for each dropped record, because the search stops at the
            // first match.
            for (int j = 0; j < getChildCount(); j++) {
                View child = getChildAt(j);
                if (child instanceof SingleTouchView) {
                    SingleTouchView imgCur = (SingleTouchView) child;
                    if (imgInfo.isInfoOf(imgCur)) {//删除这个图片
                        removeViewAt(j);
                        break;
                    }
                }
            }
            // 不需要 i++
            mImgInfos.remove(i);
            mCountImgDeleted++;
        }
        // 简陋版删除：一致性检测
        {
            // The records left after removal are the number of views the load callback waits for.
            mCountImgValid = mImgInfos.size();
            // Drops any SingleTouchView child that no remaining record claims; other child types
            // are kept. i does not advance after a removal, because the next child moves into slot
            // i.
            for (int i = 0; i < getChildCount(); ) {
                View child = getChildAt(i);
                boolean childIsOf = false;
                if (child instanceof SingleTouchView) {
                    SingleTouchView imgView = (SingleTouchView) child;
                    for (int j = 0; j < mImgInfos.size(); j++) {
                        ImageInfo imgInfo = mImgInfos.get(j);
                        if (imgInfo.isInfoOf(imgView)) {
                            childIsOf = true;
                            break;
                        }
                    }
                    if (!childIsOf) {
                        removeViewAt(i);
                        mCountImgDeleted++;
                        continue;
                    }
                }
                i++;
            }
        }
        //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!2 开始加载照片
        // flag >= 0
        boolean needAdd = true;
        for (int i = 0; i < mImgInfos.size(); i++) {
            ImageInfo imgInfo = mImgInfos.get(i);
            int flag = imgInfo.getFlag();
            if (flag < 0) { //这里不会有< 0
                Log.w(TAG, "loadImage() logic error: not delete imgId=" + imgInfo.getImgViewId() + ", flag=" + flag + ", info{" + imgInfo + "}");
            } else if (flag == 0) {
                mCountImgOrigin++;
            } else { // 新的图片
                needAdd = false;
                // Resetting first-enter makes updateImageViews place a new image at random instead
                // of restoring an old status.
                imgInfo.resetFirstEnter(); //重置firstEnter
                SingleTouchView imgView = (SingleTouchView) m_inflater.inflate(
                        R.layout.photo_puzzle_single_imgv, null);
                imgInfo.setImgView(imgView);
                imgView.setImgInfo(imgInfo);
                // The view stays hidden until updateImageViews shows it; it joins the layout only
                // when its load callback receives a bitmap.
                imgView.setVisibility(GONE);
                imgView.setOnFocusListener(onFocusImg);
                imgView.setOnClickListener(onClickShowMenu);
                imgView.setOnDoubleClickListener(onDoubleClickShowMenu);
                imgView.setOnLongClickListener(onLongClickListener);
                if (mImageLoader != null) {
                    // Requests a size of 1080 by 720, since 1080 * 2 / 3 = 720.
                    mImageLoader.loadImage(imgInfo.getUrl(), imgView, 1080, 1080 * 2 / 3);
                }
            }
        }
        // 没有新图片但删除过图片时，直接重新布局
        if (needAdd && mCountImgDeleted > 0) {
            updateImageViews(false, true);
            if (mOnImagesLayout != null) {
                mOnImagesLayout.afterImagesLayout();
            }
        }
    }

    //由loadImage()计算出mCountImgOrigin, mCountImgLoaded, mCountImgValid, mCountImgDeleted
    private int mCountImgOrigin;
    private int mCountImgLoaded;
    private int mCountImgValid;
    private int mCountImgDeleted;

    private void updateImageViews(boolean load, boolean delete) {
        Log.i(TAG, "updateImageViews(hasNew=" + load + ", hasDelete=" + delete + ")");
        // onFreeTemplateInfo may clear the flag, so the count change is read before it runs.
        final boolean photoCountChanged = mPhotoCountChanged;
        if (mPhotoCountChanged && mTemplateListener != null) {
            mTemplateListener.onNeedTemplateChange();
        }
        // Views are only positioned in free mode; other modes stop after the template-change
        // notice.
        if (mPuzzleType == PT_TYPE_FREE) {
            TemplateInfo freeTempInfo = null;
            if (mTemplateListener != null) {
                mTemplateListener.onFreeTemplateInfo();
                freeTempInfo = mFreeTempInfo;
            }
            int layoutCount = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof SingleTouchView) {
                    SingleTouchView imgView = (SingleTouchView) child;
                    ImageInfo imgInfo = imgView.getImgInfo();
                    // Flag 0 marks the record as unchanged, so the next loadImage keeps its view
                    // and counts it as original.
                    imgInfo.setFlag(0);
                    imgView.setClipEnabled(false);
                    imgView.setMultiRollEnabled(true);
                    imgView.setScaleLimited(true);
                    imgView.setShadowVisibility(true);
                    imgView.setEditable(true);
                    imgView.setVisibility(VISIBLE);
                    // After a count change, every view is placed afresh; otherwise only views
                    // entering free mode for the first time are, and the rest get their saved
                    // placement back.
                    if (photoCountChanged) {
                        randomLayoutFree(freeTempInfo, layoutCount, imgView);
                    } else {//随机窗格，第一次进入仅此时才随机
                        if (imgInfo.isFirstEnter(PT_TYPE_FREE)) {
                            randomLayoutFree(freeTempInfo, layoutCount, imgView);
                        } else {//从上次布局开始
                            restoreLastFree(imgView);
                        }
                    }
                    // Counts SingleTouchView children only, and this count is the template slot
                    // index for the next view.
                    layoutCount++;
                }
            }
        }
    }

    /**
     * Reads the free-mode status last written by saveImageStatus; the record must already hold
     * one.
     */
    private void restoreLastFree(SingleTouchView imgView) {
        if (!(imgView instanceof SingleTouchView)) {
            return;
        }
        ImageInfo imgInfo = imgView.getImgInfo();
        ImageStatus status = imgInfo.getStatus(PT_TYPE_FREE);
        PointF centerPoint = new PointF(status.getCenterX(), status.getCenterY());
        float degree = status.getDegree();
        float scale = status.getScale();
        imgView.setCenterPoint(centerPoint);
        imgView.setDegree(degree);
        imgView.setScale(scale);
    }

    public void loadSuccess() {
        // Posting instead of calling loadImage directly defers the pass until the current work on
        // the handler's thread is done.
        Message message = handler.obtainMessage();
        message.what = MESSAGE_TYPE_LOADIMAGE_START;
        handler.sendMessage(message);
    }

    static class MyHandler extends Handler {
        WeakReference<PuzzleAreaLayout> mOwner;

        MyHandler(PuzzleAreaLayout owner) {
            mOwner = new WeakReference<PuzzleAreaLayout>(owner);
        }
    }

    public void setTemplate(TemplateInfo info) {
        mTemplateInfo = info;
        // A new template also becomes the free-mode template used for placement.
        mFreeTempInfo = mTemplateInfo;//顺便设置一下
    }

    /**
     * Gives every SingleTouchView child a fresh placement, using consecutive slot indexes in child
     * order.
     */
    public void randomLayoutFree(TemplateInfo freeTemplateInfo) {
        int childIndex = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SingleTouchView) {
                SingleTouchView imgView = (SingleTouchView) child;
                randomLayoutFree(freeTemplateInfo, childIndex, imgView);
                childIndex++;
            }
        }
    }

    private void randomLayoutFree(TemplateInfo freeTemplateInfo, int layoutCount, SingleTouchView imgView) {
        if (layoutCount < 0 || imgView == null) {
            return;
        }
        // Clearing first-enter here means later passes with an unchanged count restore this view
        // instead of placing it again.
        imgView.getImgInfo().setFirstEnter(PT_TYPE_FREE, false);
        // With no template, or when layoutCount is not less than freeTemplateInfo.getType(),
        // randomFree is used instead of a template slot.
        if (freeTemplateInfo == null || layoutCount >= freeTemplateInfo.getType()) {
            randomFree(imgView);
        } else {
            int templateWidth = freeTemplateInfo.getDesignWidth();
            int templateHeight = freeTemplateInfo.getDesignHeight();
            int parentWidth = getWidth();
            int parentHeight = getHeight();
            RectF templateRect = freeTemplateInfo.getRect(layoutCount);
            // The slot centre is scaled from template design units to view pixels; for example, a
            // slot spanning x 100 to 300 on a 600-wide design has centre 200, which becomes 400 in
            // a 1200-wide view.
            PointF centerPoint = new PointF(templateRect.left + templateRect.width() / 2f, templateRect.top + templateRect.height() / 2f);
            centerPoint.x = centerPoint.x * parentWidth / templateWidth;
            centerPoint.y = centerPoint.y * parentHeight / templateHeight;
            imgView.setCenterPoint(centerPoint);
            // nextInt(91) yields 0 to 90, so the angle is a whole number from -45 to 45 degrees.
            float degree = (mRandom.nextInt(91) - 45) * 1.0f;
            imgView.setDegree(degree);
            float scale = 1.0f / 3;
            float currentScale = imgView.getScale();
            Rect boundRect = imgView.getBoundingBox();
            // Each factor rescales the view so its bounding box spans a third of the parent on
            // that axis. For example, with a parent 900 wide, a current scale of 1 and a box 600
            // wide: (1/3) × 900 × 1 / 600 = 0.5, and the box becomes 300. Taking the larger factor
            // makes the box reach at least a third on both axes, provided the box grows in
            // proportion to scale.
            float scale2 = scale * parentWidth * currentScale / boundRect.width();
            float scale3 = scale * parentHeight * currentScale / boundRect.height();

            imgView.setScale(Math.max(scale2, scale3));
        }
    }

    private void randomFree(SingleTouchView imgView) {
        ToastUtil.showToast(getContext(), "randomFree(" + imgView + ")", Toast.LENGTH_SHORT);
    }
}
