/*
 * Lays out a set of photos in a PuzzleAreaLayout, either on a template from a JSON asset whose
 * piece count matches the number of photos, or in a free layout, and saves the result as an image
 * file. onCreate first calls initArgs, which reads the save path, save type and image list from
 * the intent and loads matching templates. It then builds the puzzle area, posts the creation of
 * the save bitmap and the first template, reads the background colours, and starts a thread that
 * collects background asset paths. The buttons step the free layout, open the background and photo
 * pickers (whose answers come back through onActivityResult), cancel, or save. Saving takes the
 * area's drawing cache, optionally drawn over the chosen colour, writes it under a timestamped
 * name and returns that path to the caller.
 */
package com.bramerel.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bramerel.puzzle.util.BitmapUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleActivity extends Activity {
    private static final String TAG = "PuzzleActivity";
    /** Marks that no template is selected. */
    public static final int INVALID_TEMP_INDEX = -1;
    /**
     * Created in onCreate after initArgs. The listeners and onActivityResult act on it once the
     * screen is built.
     */
    protected PuzzleAreaLayout mPuzzleArea = null;
    /**
     * The asset thread points m_afList at this list and clears it after the background walk.
     * Nothing in this class adds to it.
     */
    protected ArrayList<String> m_afLacesList = new ArrayList<String>();
    /**
     * Large-image paths from the extras, handed back unchanged to the photo picker.
     */
    protected ArrayList<String> m_listInputImageBig = null;
    /**
     * Image entries from the extras. updateTemplate counts only the entries whose getFlag() is 0
     * or more as photos.
     */
    protected ArrayList<ImageInfo> mImgInfo = null;
    /**
     * Photo count the current layout was built for. It starts at 0, so the first non-empty image
     * set counts as a change.
     */
    private int mPhotoCount = 0;
    /**
     * Photo count from the latest initArgs. When it differs from mPhotoCount the area is told the
     * count changed, and the two are made equal once a template is applied.
     */
    private int mPhotoNewCount = 0;
    /**
     * Index into mTemplateInfos for free mode. The left and right buttons move it, and
     * onFreeTemplateInfo picks it at random.
     */
    private int mFreeTempIndex = 0;
    /**
     * Filled from the colour resource array. It stays null when that array is empty, and is passed
     * to the background picker as is.
     */
    protected int[] m_colors = null;
    /**
     * Leaf asset paths under the background asset folder, each ending in ".asset", filled by the
     * thread started in onCreate.
     */
    protected ArrayList<String> m_afBgImgList = new ArrayList<String>();
    /**
     * Chosen background image. The empty string means the colour in m_selBgColor is used instead.
     */
    protected String m_selBgImgURL = "";
    /**
     * Chosen background colour. A value of 0 means savePuzzleResult draws no colour behind the
     * puzzle.
     */
    protected int m_selBgColor = 0;
    /**
     * Sized to the puzzle area in the runnable posted from onCreate. savePuzzleResult draws the
     * coloured background and the puzzle into it.
     */
    protected Bitmap m_saveBitmap = null;
    protected Canvas m_saveCanvas = null;
    protected String mImgSavePath;
    protected String mImgSaveType;
    protected AssetManager mAssets = null;
    protected LayoutInflater m_inflater = null;
    protected FrameLayout mPuzzleFrmLayout = null;
    protected Button mBtnLeft = null;
    protected Button mBtnRight = null;
    protected Button mBtnSelBkImg = null;
    protected Button mBtnPhotos = null;
    protected Button mBtnSave = null;
    protected Button mBtnX = null;
    protected TextView mPuzzleTitile = null;
    /**
     * The list getFilesDeeply appends leaf paths to. The asset thread swaps it between the two
     * lists, and while it is null leaves are only counted.
     */
    protected static ArrayList<String> m_afList = null;
    protected final Random mRandom = new Random(System.currentTimeMillis());
    /** The walk of the background assets, started in onCreate. */
    private Thread mBgWalk = null;
    /**
     * Callbacks from the puzzle area. Only the free-template request does anything.
     */
    private PuzzleAreaLayout.TemplateListener mTemplateListener = new PuzzleAreaLayout.TemplateListener() {

        @Override
        public void onNeedTemplateChange() {
        }

        @Override
        public void onFreeTemplateInfo() {

            // A new random template is picked only when the photo count changed, and the flag is
            // cleared so the next call keeps the layout. With 5 templates, nextInt gives 0 to 4.
            // With none, null is passed.
            if (mPuzzleArea.isPhotoCountChanged()) {
                mPuzzleArea.setPhotoCountChanged(false);

                TemplateInfo tp = null;
                final int tempCount = mTemplateInfos.size();
                if (tempCount > 0) {
                    mFreeTempIndex = mRandom.nextInt(tempCount);
                    tp = mTemplateInfos.get(mFreeTempIndex);
                }
                mPuzzleArea.setFreeTempInfo(tp);
            }
        }

    };

    private PuzzleAreaLayout.OnImagesLayout mOnImageLayout = new PuzzleAreaLayout.OnImagesLayout() {

        @Override
        public void afterImagesLayout() {
            // The title shows the 1-based template index over the template count: index 0 of 3
            // reads "1/3".
            if (mPuzzleArea.getMode() == PuzzleAreaLayout.PT_TYPE_TEMPLATE) {
                mPuzzleTitile.setText(getString(R.string.photo_puzzle_title_mb)
                        + " " + (mSelTempIndex + 1) + "/"
                        + mTemplateInfos.size());
            }
        }
    };

    protected View.OnClickListener OnClickBtnLeft = new View.OnClickListener() {
        public void onClick(View v) {

            // Only acts in free mode. In template mode the button does nothing.
            if (mPuzzleArea.getMode() == PuzzleAreaLayout.PT_TYPE_FREE) {

                TemplateInfo tp = null;
                final int tempCount = mTemplateInfos.size();
                if (tempCount > 0) {
                    // Adding tempCount before the modulo keeps the index non-negative: from 0 with
                    // 4 templates, (0 - 1 + 4) % 4 = 3, wrapping to the last one.
                    mFreeTempIndex = (mFreeTempIndex - 1 + tempCount)
                            % tempCount;
                    tp = mTemplateInfos.get(mFreeTempIndex);
                }

                // tp is null when no template matched the photo count. The area then gets a free
                // layout without a template.
                mPuzzleArea.randomLayoutFree(tp);

            }
        }
    };

    protected View.OnClickListener OnClickBtnRight = new View.OnClickListener() {
        public void onClick(View v) {

            if (mPuzzleArea.getMode() == PuzzleAreaLayout.PT_TYPE_FREE) {

                TemplateInfo tp = null;
                final int tempCount = mTemplateInfos.size();
                if (tempCount > 0) {
                    // Wraps forward: from 3 with 4 templates, (3 + 1) % 4 = 0.
                    mFreeTempIndex = (mFreeTempIndex + 1) % tempCount;
                    tp = mTemplateInfos.get(mFreeTempIndex);
                }

                mPuzzleArea.randomLayoutFree(tp);

            }
        }
    };

    protected View.OnClickListener OnClickBtnSelBkImg = new View.OnClickListener() {
        public void onClick(View v) {
            Intent it = new Intent(PuzzleActivity.this, SelBkImgActivity.class);
            Bundle data = new Bundle();
            data.putInt(ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM,
                    ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_0);
            data.putString(ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_IMGURL, m_selBgImgURL);
            data.putInt(ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_COLOR, m_selBgColor);
            data.putIntArray(ChoosePhotoConst.KEY_PUZZLE_BACK_COLOR_LIST, m_colors);
            data.putStringArrayList(ChoosePhotoConst.KEY_PUZZLE_BACK_IMGURL_LIST,
                    m_afBgImgList);
            it.putExtras(data);
            // The bundle carries the current selection and both lists to the picker. m_afBgImgList
            // is filled by the thread started in onCreate, so its end is awaited first.
            try {
                mBgWalk.join();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the picker still starts with whatever the list holds
                // at that moment.
                Log.e(TAG, e.getMessage());
            }
            startActivityForResult(it, ChoosePhotoConst.REQUEST_ACTIVITY_PUZZLE);
        }
    };

    protected View.OnClickListener OnClickBtnPhotos = new View.OnClickListener() {
        public void onClick(View v) {
            // Keeps the photos' places, so that those kept come back where they were.
            mPuzzleArea.saveImageStatus(mPuzzleArea.getMode());
            Intent it = new Intent(PuzzleActivity.this, ChoosePhotoActivity.class);
            Bundle data = new Bundle();
            data.putBoolean(ChoosePhotoActivity.KEY_PUZZLE_INTERNAL_INTENT, true);
            data.putStringArrayList(ChoosePhotoConst.KEY_PUZZLE_INPUT_IMAGE_BIG, m_listInputImageBig);
            data.putParcelableArrayList(ChoosePhotoConst.KEY_PUZZLE_IMAGE_INFO_LIST, mImgInfo);
            data.putString(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE, mImgSavePath);
            data.putString(ChoosePhotoConst.KEY_PUZZLE_SAVE_IMAGE_TYPE, mImgSaveType);
            it.putExtras(data);
            // The picker answers with KEY_PUZZLE_INTENT_FROM_1 and the new image set.
            startActivityForResult(it, ChoosePhotoConst.REQUEST_ACTIVITY_PUZZLE);
        }
    };

    /**
     * INVALID_TEMP_INDEX until LoadTemplate keeps at least one template, then 0.
     */
    protected int mSelTempIndex = INVALID_TEMP_INDEX;
    /**
     * Only templates whose "type" equals the current photo count, in JSON order.
     */
    ArrayList<TemplateInfo> mTemplateInfos = new ArrayList<TemplateInfo>();
    /**
     * Set by the first save click, so later clicks are ignored while that save runs and the
     * activity finishes.
     */
    private boolean btnSaveOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_puzzle_activity);

        mAssets = getAssets();
        m_inflater = getLayoutInflater();
        mPuzzleFrmLayout = findViewById(R.id.photo_puzzle_area);
        mBtnLeft = findViewById(R.id.photo_puzzle_btnl);
        mBtnRight = findViewById(R.id.photo_puzzle_btnr);
        mBtnSelBkImg = findViewById(R.id.photo_puzzle_btnxbj);
        mBtnPhotos = findViewById(R.id.photo_puzzle_btn_photos);
        mBtnSave = findViewById(R.id.photo_puzzle_btn_save);
        mBtnX = findViewById(R.id.photo_puzzle_btn_x);
        mPuzzleTitile = findViewById(R.id.photo_puzzle_title);

        Intent it = getIntent();

        // Without an intent there are no arguments to lay out, so the screen closes at once.
        if (it == null) {
            finish();
            return;
        }

        Bundle data = it.getExtras();
        // Must run before the area is built, because setImages and the posted template step read
        // mImgInfo, mTemplateInfos and mSelTempIndex, which it fills.
        initArgs(data);
        long st = System.currentTimeMillis();

        mPuzzleArea = new PuzzleAreaLayout(this);
        // On a first create mPhotoCount is 0, so any image set with counted photos marks a change.
        mPuzzleArea.setPhotoCountChanged(mPhotoCount != mPhotoNewCount);

        mPuzzleArea.setLayoutInflater(m_inflater);
        FrameLayout.LayoutParams lpFF = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPuzzleArea.setLayoutParams(lpFF);
        mPuzzleArea.setImages(this.mImgInfo);
        mPuzzleArea.setTemplateListener(mTemplateListener);
        mPuzzleArea.setOnImagesLayout(mOnImageLayout);

        mPuzzleFrmLayout.addView(mPuzzleArea);

        {
            // Deferred so the save bitmap takes the area's laid-out width and height, and the
            // template is set once the area is in place.
            mPuzzleArea.post(new Runnable() {
                public void run() {
                    // Releases the pixels of a bitmap left from an earlier run before replacing
                    // it.
                    if (m_saveBitmap != null)
                        m_saveBitmap.recycle();
                    m_saveBitmap = Bitmap.createBitmap(
                            mPuzzleArea.getWidth(),
                            mPuzzleArea.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    m_saveCanvas = new Canvas();
                    m_saveCanvas.setBitmap(m_saveBitmap);
                    TemplateInfo tp = null;
                    if (mSelTempIndex != INVALID_TEMP_INDEX)
                        tp = mTemplateInfos.get(mSelTempIndex);
                    mPuzzleArea.setTemplate(tp);
                    // Records that the layout now matches the loaded photo count.
                    mPhotoCount = mPhotoNewCount;
                }
            });
        }

        TypedArray ta = getResources().obtainTypedArray(
                R.array.photo_puzzle_bgcolor_arr);
        int nColorCount = ta.length();

        // With an empty colour array nothing is read and m_colors stays null.
        if (nColorCount > 0) {
            m_colors = new int[nColorCount];
            for (int i = 0; i < nColorCount; ++i) {
                m_colors[i] = ta.getColor(i, 0);
            }
            ta.recycle();
        }

        (mBgWalk = new Thread(new Runnable() {
            @Override
            public void run() {
                // Points the shared m_afList at the background list so getFilesDeeply fills it.
                // Afterwards it is pointed at the laces list and cleared. OnClickBtnSelBkImg joins
                // this thread before reading the result.
                m_afList = m_afBgImgList;
                m_afList.clear();
                String strAssetPath = getString(R.string.photo_puzzle_assets_bg);
                getFilesDeeply(mAssets, strAssetPath);

                m_afList = m_afLacesList;
                m_afList.clear();
            }
        })).start();

        // setListener
        mBtnLeft.setOnClickListener(OnClickBtnLeft);
        mBtnRight.setOnClickListener(OnClickBtnRight);
        mBtnSelBkImg.setOnClickListener(OnClickBtnSelBkImg);
        mBtnPhotos.setOnClickListener(OnClickBtnPhotos);
        mBtnSave.setOnClickListener(OnClickBtnSave);
        mBtnX.setOnClickListener(OnClickBtnX);

        Log.i(TAG, "PuzzleActivity.onCreate() times: "
                + (System.currentTimeMillis() - st) / 1000.0f + "s.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static final String DEFAULT_SAVE_EXT = "png";
    private static final String DEFAULT_SAVE_PREFIX = "/Puzzle/PT";

    /**
     * Returns the extension stored in the bundle. It falls back to "png" when the bundle is null
     * or the value is missing or empty.
     */
    public static final String getSaveType(final Bundle data) {
        final String ext;
        if (data != null)
            ext = data.getString(ChoosePhotoConst.KEY_PUZZLE_SAVE_IMAGE_TYPE);
        else
            ext = null;
        if (ext == null || ext.length() <= 0)
            return DEFAULT_SAVE_EXT;
        return ext;
    }

    /**
     * Returns null for a null bundle or extension. Otherwise it returns the bundle's non-empty
     * save path, or else external storage plus "/Puzzle/PT." plus the extension, e.g.
     * ".../Puzzle/PT.png".
     */
    public static final String getSavePath(final Bundle data, final String ext) {
        if (data != null && ext != null) {
            final String defPath = Environment.getExternalStorageDirectory()
                    .getPath() + DEFAULT_SAVE_PREFIX + '.' + ext;
            final String path = data
                    .getString(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE);
            if (path != null && path.length() > 0) {
                return path;
            }
            return defPath;
        }
        return null;
    }

    /**
     * Inserts a "yyyyMMdd-HHmmss" stamp before the last dot: "/x/PT.png" becomes
     * "/x/PT<stamp>.png". A path with no dot, a leading dot or a trailing dot gets the stamp and
     * ".png" appended. A null or empty path gives "<stamp>.png".
     */
    private static final String addTimeStamp(String path) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        String str = sdf.format(new Date(System.currentTimeMillis()));

        if (path != null && path.length() > 0) {
            final int dotPos = path.lastIndexOf(".");
            if (dotPos > 0 && dotPos != path.length() - 1) {
                final int len = path.length();
                return path.substring(0, dotPos) + str + path.substring(dotPos, len);
            } else {
                return path + str + '.' + DEFAULT_SAVE_EXT;
            }
        }
        return str + '.' + DEFAULT_SAVE_EXT;
    }

    /**
     * A null bundle or a missing save path returns early and leaves the image lists and templates
     * as they were. Otherwise the lists are replaced and templates are reloaded if the photo count
     * changed. The log shows time elapsed since KEY_PUZZLE_START_TIMESTAMP, which counts from 0
     * when absent.
     */
    protected void initArgs(Bundle data) {
        if (data == null)
            return;
        mImgSaveType = getSaveType(data);
        mImgSavePath = getSavePath(data, mImgSaveType);
        if (mImgSavePath == null || mImgSavePath.length() <= 0) {
            return;
        }

        m_listInputImageBig = data
                .getStringArrayList(ChoosePhotoConst.KEY_PUZZLE_INPUT_IMAGE_BIG);
        mImgInfo = data
                .getParcelableArrayList(ChoosePhotoConst.KEY_PUZZLE_IMAGE_INFO_LIST);
        updateTemplate();

        long st = data.getLong(ChoosePhotoConst.KEY_PUZZLE_START_TIMESTAMP, 0);

        Log.i(TAG, "PuzzleActivity.initArgs() times: "
                + (System.currentTimeMillis() - st) / 1000.0f + "s.");

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masks off the pointer index so multi-touch events match. Only down and up are logged,
        // and every event still goes to the default dispatch.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP: {
                Log.d(TAG,
                        "dispatchTouchEvent ACTION_UP");
            }
                break;
            case MotionEvent.ACTION_DOWN: {
                Log.d(TAG,
                        "dispatchTouchEvent ACTION_DOWN");
            }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP: {
                Log.i(TAG, "onTouchEvent ACTION_UP");
            }
                break;
            case MotionEvent.ACTION_DOWN: {
                Log.i(TAG, "onTouchEvent ACTION_DOWN");
            }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Recurses through the asset tree. Any path whose listing is empty, whether a file or an empty
     * folder, counts as one leaf and is added to m_afList with ".asset" appended. Returns the
     * number of leaves. An IOException is logged and the count so far is returned.
     */
    public int getFilesDeeply(AssetManager asset, String strPath) {
        if (asset == null)
            return 0;
        int fileCount = 0;
        try {
            String[] strFileNames = asset.list(strPath);
            if (strFileNames.length > 0) {
                for (String strFileName : strFileNames) {
                    String strPathTmp = strPath + "/" + strFileName;
                    Log.d(TAG, "deepFile(asset, path)-->"
                            + strPathTmp);
                    fileCount += getFilesDeeply(asset, strPathTmp);
                    // Recomputes strPath as the text before the last '/', which is the parent path
                    // the loop began with.
                    strPath = strPathTmp.substring(0,
                            strPathTmp.lastIndexOf('/'));
                }
            } else {
                fileCount++;
                if (m_afList != null)
                    m_afList.add(strPath + ".asset");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return fileCount;
    }

    /**
     * Counts photos as entries with a flag of 0 or more: flags 0, 1, -1 give 2. Templates are
     * reloaded only when that count differs from mPhotoCount, so an unchanged count keeps the
     * current list and selection.
     */
    protected void updateTemplate() {
        int count = 0;
        for (ImageInfo infor : mImgInfo) {
            if (infor.getFlag() >= 0)
                count++;
        }

        mPhotoNewCount = count;
        if (mPhotoCount == count)
            return;
        LoadTemplate(count);
    }

    /**
     * Reads the whole asset into a String using the platform default charset, taking available()
     * as the size. Returns null for null arguments, a size of 0 or less, or an IOException.
     */
    protected String LoadJsonFile(String sFName, AssetManager amInStream) {
        if (sFName == null || amInStream == null)
            return null;
        int nSize = 0;
        try {
            InputStream isIn = amInStream.open(sFName);

            nSize = isIn.available();
            if (nSize <= 0) {
                return null;
            }
            byte[] bufferInfo = new byte[nSize];
            isIn.read(bufferInfo);
            isIn.close();
            return new String(bufferInfo);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * The list and selection are reset before parsing. A missing file therefore leaves no
     * templates and INVALID_TEMP_INDEX.
     */
    protected void LoadTemplate(int nCount) {
        mTemplateInfos.clear();
        mSelTempIndex = INVALID_TEMP_INDEX;
        String strJson = LoadJsonFile(
                getString(R.string.photo_puzzle_template_json), mAssets);
        if (strJson == null)
            return;
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(strJson);

            // Counts only kept templates, so TemplateInfo ids run 0, 1, 2… in list order with no
            // gaps for skipped entries.
            int index = 0;
            for (int i = 0, s = jsonArray.length(); i < s; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                int nClipCount = jsonObj.getInt("type");
                if (nClipCount != nCount)
                    continue;

                String strImgURL = jsonObj.getString("thumb");

                // Gives the thumbnail the same ".asset" form that getFilesDeeply gives asset
                // paths.
                strImgURL += ".asset";
                if (strImgURL.length() <= 0)
                    continue;

                int nWidth = jsonObj.getInt("width");
                int nHeight = jsonObj.getInt("height");
                // Width and height of 0 or less fall back to 960 by 1080.
                if (nWidth <= 0)
                    nWidth = 960;
                if (nHeight <= 0)
                    nHeight = 1080;

                TemplateInfo tpInfo = new TemplateInfo(index, strImgURL,
                        nClipCount, nWidth, nHeight);
                JSONArray clips = jsonObj.getJSONArray("clips");
                // Each clip is a list of integer points read as "x" and "y", added to the template
                // as one region.
                for (int c = 0, rc = clips.length(); c < rc; c++) {
                    ArrayList<PointF> clip = new ArrayList<PointF>();
                    JSONArray points = clips.getJSONArray(c);
                    for (int p = 0, rp = points.length(); p < rp; p++) {
                        JSONObject pointObj = points.getJSONObject(p);
                        int x = pointObj.getInt("x");
                        int y = pointObj.getInt("y");
                        clip.add(new PointF(x, y));
                    }

                    tpInfo.addClipRegion(clip);
                }
                // A template with no clips is dropped and does not use up an index.
                if (tpInfo.getClips().size() > 0) {
                    mTemplateInfos.add(tpInfo);
                    index++;
                }
            }
            // Selects the first kept template.
            if (mTemplateInfos.size() > 0)
                mSelTempIndex = 0;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    protected Handler mHandler = new Handler();
    protected View.OnClickListener OnClickBtnSave = new View.OnClickListener() {
        public void onClick(View v) {
            if (btnSaveOnce) {
                return;
            }
            btnSaveOnce = true;
            showViewProcessDialog(PuzzleActivity.this);
            // The save runs in a later message on the main thread, after this click handler has
            // returned and the dialog has been shown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean bRet = savePuzzleResult();
                    mProcessDialog.dismiss();
                    int nRC = ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_SAVE_FAILED;
                    if (bRet)
                        nRC = ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_YES;
                    // The caller gets back its own intent, with the final timestamped save path
                    // added and a result code of YES or SAVE_FAILED.
                    Intent it = getIntent();
                    Bundle data = new Bundle();
                    data.putString(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE, mImgSavePath);
                    it.putExtras(data);
                    setResult(nRC, it);
                    finish();
                }
            });
        }
    };

    protected View.OnClickListener OnClickBtnX = new View.OnClickListener() {
        public void onClick(View v) {
            Intent it = getIntent();
            // Cancelling returns the original intent unchanged.
            setResult(RESULT_CANCELED, it);
            finish();
        }
    };

	private static SaveProcessDialog mProcessDialog = null;
    /**
     * A new dialog is made on each save. savePuzzleResult's runnable dismisses it afterwards, and
     * a failure to show it is only logged.
     */
    public static void showViewProcessDialog(Context c) {
        try {
            mProcessDialog = new SaveProcessDialog(c);
            mProcessDialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ACTIVITY_PUZZLE is the request code used by OnClickBtnSelBkImg and
        // OnClickBtnPhotos. A result from KEY_PUZZLE_INTENT_FROM_1 carries a new image set under
        // the keys initArgs reads. One from KEY_PUZZLE_INTENT_FROM_2 carries a background selection.
        if (ChoosePhotoConst.REQUEST_ACTIVITY_PUZZLE == requestCode) {
            // Only YES results with extras are handled. Other codes still reach the superclass
            // call below.
            if (resultCode == ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_YES && data != null) {
                Bundle exdata = data.getExtras();
                if (exdata != null) {
                    int nFrom = exdata.getInt(ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM,
                            ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_DEFAULT);
                    if (ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_1 == nFrom) {

                        // Replaces the image set and reloads templates when the photo count
                        // changed.
                        initArgs(exdata);

                        if (mPuzzleArea != null) {
                            mPuzzleArea.setImages(this.mImgInfo);
                            mPuzzleArea
                                    .setPhotoCountChanged(mPhotoCount != mPhotoNewCount);
                            // The template is set again only when the photo count changed.
                            // Otherwise the area keeps its current layout with the new images.
                            if (mPuzzleArea.isPhotoCountChanged()) {

                                TemplateInfo tp = null;
                                if (mSelTempIndex != INVALID_TEMP_INDEX)
                                    tp = mTemplateInfos.get(mSelTempIndex);
                                mPuzzleArea.setTemplate(tp);

                            }
                            mPhotoCount = mPhotoNewCount;
                            mPuzzleArea.loadSuccess();
                        }
                    } else if (ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_2 == nFrom) {
                        m_selBgImgURL = exdata
                                .getString(ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_IMGURL);
                        // Keeps the "empty means colour" rule used by updateBackgroundImage and
                        // savePuzzleResult.
                        if (m_selBgImgURL == null)
                            m_selBgImgURL = "";
                        m_selBgColor = exdata.getInt(
                                ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_COLOR, 0);

                        updateBackgroundImage();
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty URL applies the colour. Otherwise a 320 by 326 thumbnail is loaded through the
     * asset manager. A null thumbnail or a missing area leaves the background unchanged.
     */
    protected void updateBackgroundImage() {

        if (m_selBgImgURL.length() <= 0) {
            mPuzzleArea.setBackgroundColor(m_selBgColor);
            return;
        }

        final int TEMP_IMG_WIDTH = 320;
        final int TEMP_IMG_HEIGHT = 326;

        Bitmap bkImg = BitmapUtilities.getBitmapThumbnail(m_selBgImgURL,
                TEMP_IMG_WIDTH, TEMP_IMG_HEIGHT, mAssets);
        if (bkImg == null || mPuzzleArea == null) {
            return;
        }
        BitmapDrawable bd = new BitmapDrawable(bkImg);
        mPuzzleArea.setBackgroundDrawable(bd);

    }

    /**
     * Clears the focused child, then captures the area's drawing cache. With no background image
     * and a non-zero colour, the cache is drawn over that colour into m_saveBitmap, and that
     * bitmap is saved. In every other case the cache is saved as is. Returns false when the cache
     * or the write fails.
     */
    protected boolean savePuzzleResult() {
        mPuzzleArea.FocusChild(null);
        boolean bRet = false;

        boolean cache = mPuzzleArea.isDrawingCacheEnabled();
        if (!cache)
            mPuzzleArea.setDrawingCacheEnabled(true);

        Bitmap bmp = mPuzzleArea.getDrawingCache();

        if (bmp == null) {
            Log.d(TAG,
                    "savePuzzleResult Bitmap is null.");
            return false;
        }

        if (m_selBgImgURL == null
                || m_selBgImgURL.length() <= 0) {
            if (m_selBgColor != 0) {
                m_saveCanvas.drawColor(m_selBgColor);
                Paint paint = new Paint();
                m_saveCanvas.drawBitmap(bmp, 0, 0, paint);
                bmp = m_saveBitmap;
            }
        }

        // The stamped path is kept in mImgSavePath, so the result intent carries the name actually
        // written.
        mImgSavePath = addTimeStamp(mImgSavePath);
        bRet = saveImage(bmp, mImgSavePath);

        if (bRet) {
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                            + mImgSavePath));
            sendBroadcast(intent);
        }

        return bRet;
    }

    /**
     * The directory is the text before the last '/' or '\\'. The format comes from the text after
     * the last dot: "jpg" or "jpeg" in any case gives JPEG, and anything else gives PNG. Returns
     * false for a null bitmap, an empty name, a failed mkdirs or compress, or an IOException.
     */
    public static boolean saveImage(Bitmap bmp, String fileName) {
        if (bmp == null) {
            Log.d(TAG,
                    "saveImage Bitmap is null.");
            return false;
        }

        boolean bRet = false;
        final int len = fileName.length();
        if (len <= 0) {
            return false;
        }

        // Falls back to a backslash separator. With neither separator, filePathEnd is the full
        // length, so the whole name is used as the directory.
        int filePathEnd = fileName.lastIndexOf("/");
        if (filePathEnd == -1) {
            filePathEnd = fileName.lastIndexOf("\\");
            if (filePathEnd == -1) {
                filePathEnd = len;
            }
        }
        String strFileSavePath = fileName.substring(0, filePathEnd);
        Log.d(TAG, "FileSavePath=\"" + strFileSavePath
                + "\"");

        // Takes the text after the last dot, or the whole name when there is no dot: "/a/b.JPG"
        // gives "JPG", so JPEG is used.
        final String strFileExt = fileName.substring(
                fileName.lastIndexOf(".") + 1, len);
        Log.d(TAG, "FileSaveExt=\"" + strFileExt + "\"");

        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (strFileExt.equalsIgnoreCase("JPEG")
                || strFileExt.equalsIgnoreCase("JPG")) {
            format = Bitmap.CompressFormat.JPEG;
        }
        FileOutputStream foStream = null;
        try {
            File file = new File(strFileSavePath);
            if (!file.exists()) {
                Log.d(TAG,
                        "Directory not exist, mkdir."
                                + strFileSavePath);
                if (!file.mkdirs()) {
                    Log.d(TAG,
                            "mkdir failed."
                                    + strFileSavePath);
                    return false;
                }
            }
            file = new File(fileName);
            // createNewFile returns false when the file already exists, so an existing file is
            // never overwritten.
            if (!file.createNewFile()) {
                Log.d(TAG,
                        "CreateFile(\""
                                + fileName
                                + "\") failed.");
                return false;
            }
            foStream = new FileOutputStream(file);
            // The quality of 90 affects JPEG only, because PNG is lossless.
            final boolean written = bmp.compress(format, 90, foStream);
            foStream.flush();
            foStream.close();
            // The result reflects only whether compress reported success. Exceptions leave it
            // false.
            bRet = written;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (foStream != null) {
                try {
                    foStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bRet;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation before the default handling.
        Log.d(TAG,
                "current orientation == "
                        + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
                        : "portrait"));

        super.onConfigurationChanged(newConfig);
    }
}
