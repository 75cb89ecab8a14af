/*
 * Lets the user pick up to nine images from a grid and passes the chosen set, the save path and
 * the save type on to PuzzleActivity. Without the internal flag, onCreate runs startPuzzle: it
 * scans a directory recursively, and onStartPuzzle then builds a bundle for init. With the flag
 * set, init reads the launching intent's extras instead. m_puzzleList holds one ImageInfo per
 * selection, each tied to a thumbnail in the m_selList strip, so the list and the strip's children
 * change together. The confirm button either starts PuzzleActivity for a result or returns the
 * edited selection to the caller.
 */
package com.bramerel.puzzle;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bramerel.puzzle.components.ImageAdapter;
import com.bramerel.puzzle.util.BitmapUtilities;
import com.bramerel.puzzle.util.ImageShowManager;
import com.bramerel.puzzle.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChoosePhotoActivity extends Activity {

	/**
	 * Filled by InitInputImgs with every scanned file path. It is handed to onStartPuzzle, which
	 * puts it in the bundle that init reads into m_listInputImageBig.
	 */
	protected ArrayList<String> mListInputImageBig;

	/**
	 * One entry per selected image. Flag 1 marks an image added on this screen; flag 0 comes from
	 * an incoming list; -1 marks an incoming entry the user removed, which stays in the list so it
	 * is passed on.
	 */
	protected ArrayList<ImageInfo> m_puzzleList = null;

	protected ArrayList<String> m_listInputImageBig = null;

	public static final String KEY_PUZZLE_INTERNAL_INTENT = "PUZZLE_INTERNAL_INTENT";

	/**
	 * Checked against the strip's child count in add2SelectedList, and against the kept entry
	 * count in initSelectedList and onStartPuzzle.
	 */
	public static final int MAX_SELECTED_ALLOW = 9;

	protected GridView m_plist = null;

	protected ImageAdapter m_imgAdpt = null;

	protected LayoutInflater m_inflater = null;

	protected LinearLayout m_selList = null;

	protected String m_strImgSavePath;

	protected String m_strImgSaveType;

	private static final String TAG = "ChoosePhotoActivity";

	private Button mSttingBtn = null;
	/**
	 * Set from the bundle in init; it decides whether the confirm button starts PuzzleActivity or
	 * finishes with a result.
	 */
	private boolean mFromInternal = false;
	
	/**
	 * The grid position is turned into a path through the adapter in add2SelectedList.
	 */
	protected AdapterView.OnItemClickListener OnPlistItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			add2SelectedList(position);
		}
	};

	/**
	 * v is the ImageView that newSelListItem returned and stored in an ImageInfo, so the match
	 * below compares object identity.
	 */
	protected View.OnClickListener OnSelListClick = new View.OnClickListener() {
		public void onClick(View v) {

			if (v == null) {
				return;
			}

			int flag;
			ImageInfo temp;

			for (int i = 0; i < m_puzzleList.size(); i++) {

				temp = m_puzzleList.get(i);
				if (temp.getSelListItem() == v) {
					// the click local item will delete
					flag = temp.getFlag();
					// An incoming entry (flag 0) is only marked -1, so the caller still receives
					// it; an entry added here is dropped. Other negative flags are left as they
					// are.
					if (flag == 0) {

						temp.setFlag(-1);

					} else if (flag > 0) {
						m_puzzleList.remove(i);
					}

					break;
				}
			}

			// Removes the view two levels above the clicked image; that must be the item root that
			// newSelListItem added to the strip. This runs even when no entry matched.
			m_selList.removeView((View) v.getParent().getParent());

			updateSelNumTextView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_adel_activity);
		initView();
		// Started from the puzzle screen, it edits the image set that the intent carries.
		if (getIntent().getBooleanExtra(KEY_PUZZLE_INTERNAL_INTENT, false)) {
			init(getIntent().getExtras());
		} else {
			// This path scans storage and preselects images without going through checkPermission.
			startPuzzle();
		}
	}

	private void initView() {
		mSttingBtn = findViewById(R.id.photo_puzzle_setting);
		mSttingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChoosePhotoActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Compares the text after the last dot, ignoring case: "a/b.JPG" gives "JPG" and passes. A
	 * name ending in "." gives an empty extension and fails. With no dot, lastIndexOf is -1, so
	 * the whole name is compared.
	 */
	public static boolean IsValidImageFile(String fileName)
	{
		int pos1 = fileName.lastIndexOf(".");
		String ext=fileName.substring(pos1+1);
		if(ext.length()<=0)
			return false;
		return ext.equalsIgnoreCase("jpg")||ext.equalsIgnoreCase("jpeg")||ext.equalsIgnoreCase("png")
				||ext.equalsIgnoreCase("bmp")||ext.equalsIgnoreCase("gif")||ext.equalsIgnoreCase("webp");
	}

	/**
	 * Handles what PuzzleActivity returns for REQUEST_ACTIVITY_PUZZLE; other request codes go
	 * straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (ChoosePhotoConst.REQUEST_ACTIVITY_PUZZLE == requestCode) {

			String strPathSaveFinished="";
			switch (resultCode) {
			case ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_YES:
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						strPathSaveFinished = extras
								.getString(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE);
						// A missing path becomes "", so the toast text and the preview dialog
						// still get a string.
						if (strPathSaveFinished == null
								|| strPathSaveFinished.length() <= 0) {
							strPathSaveFinished = "";
						}
						

						ToastUtil.showToast(this,getString(R.string.photo_puzzle_finished)+strPathSaveFinished,Toast.LENGTH_SHORT);

						DialogView.showCustomizeDialog(this,strPathSaveFinished);
					}
				}
				break;

			case ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_NO:
				ToastUtil.showToast(this,R.string.photo_puzzle_cancel,Toast.LENGTH_SHORT);
				break;
			case ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_SAVE_FAILED:
				ToastUtil.showToast(this,R.string.photo_puzzle_failed,Toast.LENGTH_SHORT);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds the strip from m_puzzleList and prunes the list in place, so afterwards each entry
	 * has a view. Entries are dropped if their flag is not 0 or 1, if nine are already kept, or if
	 * no thumbnail can be made. For example, eleven valid entries keep the first nine and remove
	 * the last two.
	 */
	protected void initSelectedList() {

		ImageShowManager isMgr = m_imgAdpt.getImageShowManager();
		if (isMgr == null) {
			return;
		}

		// The warning uses the raw size, so it also appears when invalid entries push the count
		// past nine.
		if (m_puzzleList.size() > MAX_SELECTED_ALLOW) {
			ToastUtil.showToast(this,R.string.photo_adel_maxsel,Toast.LENGTH_SHORT);
		}

		String url;

		int validNum = 0;
		ImageInfo temp;
		View newItem;
		// the index only advances when the current info is kept
		for (int i = 0; i < m_puzzleList.size(); ) {

			temp = m_puzzleList.get(i);

			int flag = temp.getFlag();
			if (flag == 0
					|| flag == 1) {
				// do the right thing
			} else {
				// delete the unexcpected selected info
				m_puzzleList.remove(i);
				continue;
			}

			if (validNum >= MAX_SELECTED_ALLOW) {
				// delete the beyond max selected number image selected
				m_puzzleList.remove(i);
				continue;
			}

			url = temp.getUrl();
			newItem = newSelListItem(isMgr, url);
			if (newItem == null) {
				// delete the unexcpected selected info
				m_puzzleList.remove(i);
				continue;
			}

			validNum++;
			temp.setSelListItem(newItem);
			i++;
		}

	}

	/**
	 * Must run before any click handler, since it creates the adapter, the lists and the inflater
	 * they use. The strip is cleared first, so a second call, for example from startPuzzle, starts
	 * from an empty strip.
	 */
	private void init(Bundle bundleIntent) {

		m_inflater = getLayoutInflater();
		m_plist = findViewById(R.id.photo_adel_plist);
		m_selList = findViewById(R.id.photo_adel_selList);
		m_selList.removeAllViews();


		m_listInputImageBig = bundleIntent
				.getStringArrayList(ChoosePhotoConst.KEY_PUZZLE_INPUT_IMAGE_BIG);

		// construct save path
		m_strImgSaveType = PuzzleActivity.getSaveType(bundleIntent);
		m_strImgSavePath = PuzzleActivity.getSavePath(bundleIntent,
				m_strImgSaveType);
		// With no save path it returns before the selection list, the adapter and the confirm
		// button are set up.
		if (m_strImgSavePath == null || m_strImgSavePath.length() <= 0) {
			return;
		}

		m_puzzleList = bundleIntent
				.getParcelableArrayList(ChoosePhotoConst.KEY_PUZZLE_IMAGE_INFO_LIST);

		mFromInternal = bundleIntent.getBoolean(KEY_PUZZLE_INTERNAL_INTENT,false);

		// Only external input is filtered by extension; an internal caller's list is used as
		// given.
		if(!mFromInternal) {
			if(m_listInputImageBig!=null) {
				// The index advances only when a path is kept, because remove(i) shifts the next
				// path into slot i.
				for (int i = 0; i < m_listInputImageBig.size(); ) {
					if (!IsValidImageFile(m_listInputImageBig.get(i))) {
						m_listInputImageBig.remove(i);
					} else {
						++i;
					}
				}
			}
		}

		if (m_puzzleList == null) {
			m_puzzleList = new ArrayList<ImageInfo>();
		}

		m_imgAdpt = new ImageAdapter(this, m_listInputImageBig,
				ImageView.ScaleType.CENTER_CROP, getAssets());
		m_plist.setAdapter(m_imgAdpt);
		m_plist.setFocusable(true);
		m_plist.setOnItemClickListener(OnPlistItemClick);

		// Must follow the adapter setup, because initSelectedList gets its image cache from
		// m_imgAdpt.
		initSelectedList();
		updateSelNumTextView();

		Button btnPt = findViewById(R.id.photo_adel_ptbtn);
		btnPt.setOnClickListener(OnClickBtnPt);
	}

	/**
	 * The limit counts strip children, so incoming entries that became -1 no longer count toward
	 * the nine.
	 */
	protected void add2SelectedList(int position) {

		if (m_selList.getChildCount() >= MAX_SELECTED_ALLOW) {
			ToastUtil.showToast(this,R.string.photo_adel_maxsel,Toast.LENGTH_SHORT);
			return;
		}

		ImageShowManager isMgr = m_imgAdpt.getImageShowManager();
		if (isMgr == null) {
			return;
		}

		String imgUrl = (String) m_imgAdpt.getItem(position);
		Log.d(TAG, "imgUrl: " + imgUrl);

		View newItem = newSelListItem(isMgr, imgUrl);
		if (newItem == null) {
			return;
		}

		// newSelListItem has already added the view to the strip, so the count shown includes this
		// image.
		updateSelNumTextView();

		ImageInfo i = new ImageInfo();
		i.setSelListItem(newItem);
		i.setUrl(imgUrl);
		i.setFlag(1);

		m_puzzleList.add(i);
	}

	/**
	 * Looks in the memory cache first. On a miss it decodes a 200x200 thumbnail and stores it in
	 * both memory and disk. It returns the inner ImageView, not the inflated root, because
	 * OnSelListClick matches that view. It returns null, with nothing added to the strip, for a
	 * null manager or url or a failed decode.
	 */
	protected ImageView newSelListItem(final ImageShowManager isMgr, String url) {

		if (isMgr == null || url == null) {
			return null;
		}

		Bitmap imgBmp = isMgr.getBitmapFromMemory(url);
		if (imgBmp == null) {

			int THUMB_WIDTH = 200, THUMB_HEIGHT = 200;

			imgBmp = BitmapUtilities.getBitmapThumbnail(url, THUMB_WIDTH,
					THUMB_HEIGHT);
			if(imgBmp==null) {
				return null;
			}

			isMgr.putBitmapToMemery(url, imgBmp);
			isMgr.putBitmapToDisk(url, imgBmp);
		}

		View newItem = m_inflater.inflate(R.layout.photo_adel_selected_item, null);

		ImageView img = newItem
				.findViewById(R.id.photo_img);
		img.setImageBitmap(imgBmp);
		img.setOnClickListener(OnSelListClick);

		m_selList.addView(newItem);

		return img;
	}

	protected void updateSelNumTextView() {

		if (m_selList == null) {
			return;
		}

		// The strip's child count is the shown number, not m_puzzleList's size, which can hold
		// entries marked -1.
		final int selNum = m_selList.getChildCount();

		TextView textSelNum = findViewById(R.id.photo_adel_selnum);
		textSelNum.setText(" " + selNum + getString(R.string.photo_adel_selunit)
				+ " ");
	}



	protected View.OnClickListener OnClickBtnPt = new Button.OnClickListener() {

		public void onClick(View v) {

			 // With fewer than two images it also calls requestPermissions. When permissions are
			 // granted, that reruns startPuzzle, which rescans storage and rebuilds the screen
			 // through init.
			 if (m_selList.getChildCount() < 2) {
				 requestPermissions();
				 ToastUtil.showToast(ChoosePhotoActivity.this,R.string.photo_adel_minsel,Toast.LENGTH_SHORT
				 );
				 return;
			 }
			 
			
			final long startTime=System.currentTimeMillis();
			
			
			// An internal launch reuses the incoming intent as the result; otherwise a new
			// explicit intent to PuzzleActivity is built.
			Intent intent=getIntent();

			if (!mFromInternal) {
				intent = new Intent(ChoosePhotoActivity.this,
						PuzzleActivity.class);
			}
			

			Bundle mBundle = new Bundle();

			mBundle.putInt(ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM, ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_1);
			mBundle.putString(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE,m_strImgSavePath);
			mBundle.putString(ChoosePhotoConst.KEY_PUZZLE_SAVE_IMAGE_TYPE, m_strImgSaveType);
			mBundle.putStringArrayList(ChoosePhotoConst.KEY_PUZZLE_INPUT_IMAGE_BIG,m_listInputImageBig);
			// The list is sent with entries marked -1, so the receiver can tell which incoming
			// images were removed.
			mBundle.putParcelableArrayList(ChoosePhotoConst.KEY_PUZZLE_IMAGE_INFO_LIST, m_puzzleList);
			mBundle.putLong(ChoosePhotoConst.KEY_PUZZLE_START_TIMESTAMP,startTime);
			intent.putExtras(mBundle);

			if (!mFromInternal) {
				startActivityForResult(
						intent, ChoosePhotoConst.REQUEST_ACTIVITY_PUZZLE);
			}else{
				setResult(ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_YES, intent);
				finish();
			}

		}
	};

	/**
	 * Measures the view with no size limits, lays it out at its natural size and returns its
	 * drawing cache. The view does not need to be attached to a window.
	 */
	public static Bitmap convertViewToBitmap(View view){
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
 
        return bitmap;
	}

	/**
	 * Only logs the new orientation before passing the change on.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		String curOrien="portrait";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
           curOrien="landscape";
        }
        Log.d(TAG, "current orientation == "+curOrien);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns false only when the big-image list is null. The save type is always "jpg".
	 * Small-image paths that fail IsValidImageFile are skipped. The loop stops after the ninth
	 * valid one and shows the limit toast, so exactly nine valid paths also trigger the toast, and
	 * twelve valid paths give nine entries.
	 */
	public boolean onStartPuzzle(ArrayList<String> listInputImageBig,
								 ArrayList<String> listInputImageSmall,
								 String strPathSave) {

		if (listInputImageBig == null) {
			return false;
		}

		Bundle mBundle = new Bundle();

		mBundle.putString(ChoosePhotoConst.KEY_PUZZLE_PATH_SAVE,strPathSave);
		mBundle.putString(ChoosePhotoConst.KEY_PUZZLE_SAVE_IMAGE_TYPE, "jpg");
		mBundle.putStringArrayList(ChoosePhotoConst.KEY_PUZZLE_INPUT_IMAGE_BIG, listInputImageBig);



		// Without a small-image list, no info list is put in the bundle, and init starts with an
		// empty selection.
		if (listInputImageSmall != null) {
			ArrayList<ImageInfo> listInfo = new ArrayList<ImageInfo>();
			int validNum = 0;
			for (int i = 0; i < listInputImageSmall.size(); i++) {
				String url = listInputImageSmall.get(i);
				if(!IsValidImageFile(url))
					continue;
				validNum++;
				ImageInfo ii = new ImageInfo();
				ii.setUrl(url);
				ii.setFlag(1);
				listInfo.add(ii);
				if(validNum>=ChoosePhotoActivity.MAX_SELECTED_ALLOW){
					ToastUtil.showToast(this,R.string.photo_adel_maxsel,Toast.LENGTH_SHORT);
					break;
				}
			}
			mBundle.putParcelableArrayList(
					ChoosePhotoConst.KEY_PUZZLE_IMAGE_INFO_LIST, listInfo);
		}


		init(mBundle);

		return true;
	}

	/**
	 * Walks directories depth-first and appends file paths to listRet. A directory that cannot be
	 * listed is logged and skipped. Only a file whose name ends in "." is left out; image type is
	 * checked later by init and onStartPuzzle.
	 */
	protected void getFileList(File curFile, ArrayList<String> listRet) {

		if (curFile.isDirectory()) {

			File[] files = curFile.listFiles();
			if (files == null) {
				Log.d(TAG, "file path don't read permission, path:"
						+ curFile.toString());
				return;
			}

			for (int i = 0; i < files.length; i++) {
				getFileList(files[i], listRet);
			}

		} else {

			String absPath = curFile.getAbsolutePath();
			int dotIdx = absPath.lastIndexOf(".");
			String strExt = absPath.substring(dotIdx + 1);
			if (strExt.length() <= 0) {
				return;
			}

			listRet.add(absPath);

			Log.d(TAG, "add(" + absPath + ");");
		}
	}

	/**
	 * Counts checkPermission calls: the first call asks the system, and later calls show the
	 * dialog instead.
	 */
	private int times = 0;
	private static final int PERMISSION_REQUEST = 2;

	/**
	 * Runs after every permission result. If both storage permissions are granted, or below API
	 * 23, it starts the scan. Otherwise it asks once, and on later calls it shows a dialog whose
	 * two buttons do nothing beyond closing it.
	 */
	private void checkPermission() {
		times++;
		List<String> strings = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= 23) {
			if (ChoosePhotoActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				strings.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ChoosePhotoActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				strings.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (strings.size() == 0) {
				startPuzzle();
			} else {
				if (times == 1) {
					ChoosePhotoActivity.this.requestPermissions(strings.toArray(new String[strings.size()]), REQUEST_PHONE_PERMISSIONS);
				} else {
					new AlertDialog.Builder(ChoosePhotoActivity.this)
							.setCancelable(true)
							.setTitle("提示")
							.setMessage("获取不到授权，APP将无法正常使用，请允许APP获取权限！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			}
		}else {
			startPuzzle();
		}
	}

	/**
	 * Request code for checkPermission's request. onRequestPermissionsResult does not check the
	 * code, so results for PERMISSION_REQUEST also reach checkPermission.
	 */
	private final int REQUEST_PHONE_PERMISSIONS = 0;
	/**
	 * Builds a new list on each call, so a rescan does not add to the old results.
	 */
	protected void InitInputImgs(){
		mListInputImageBig = new ArrayList<String>();
		String strBigDir = getString(R.string.pttest_bigdir);

		File dirBig = new File(strBigDir);
		getFileList(dirBig, mListInputImageBig);
	}

	/**
	 * The same scanned list is passed as both the big and small lists, so every valid scanned
	 * image, up to nine, starts out selected.
	 */
	private void startPuzzle(){
		InitInputImgs();
		String outImgPath = getString(R.string.pttest_save_path);
		onStartPuzzle(mListInputImageBig, mListInputImageBig,
				outImgPath);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		checkPermission();
	}


	private void onPermissionsGranted() {
		startPuzzle();
	}

	/**
	 * Below API 23 it counts as granted. Otherwise it asks for every manifest permission not yet
	 * granted, or starts the scan if none are missing.
	 */
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onPermissionsGranted();
			return;
		}

		String[] permissions = getMissingPermissions();
		if (permissions.length != 0) {
			requestPermissions(permissions, PERMISSION_REQUEST);
		} else {
			onPermissionsGranted();
		}
	}

	/**
	 * requestedPermissions and requestedPermissionsFlags are parallel arrays, so index i gives a
	 * permission and its grant bit. A failed lookup, or no declared permissions, returns an empty
	 * array, which the caller treats as nothing missing.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private String[] getMissingPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return new String[0];
		}

		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException exception) {
			Log.w(TAG, "Failed to retrieve permissions.");
			return new String[0];
		}

		if (packageInfo.requestedPermissions == null) {
			Log.w(TAG, "No requested permissions.");
			return new String[0];
		}

		ArrayList<String> missingPermissions = new ArrayList<String>();
		for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
			if ((packageInfo.requestedPermissionsFlags[i]
					& PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
				missingPermissions.add(packageInfo.requestedPermissions[i]);
			}
		}
		Log.d(TAG, "Missing permissions: " + missingPermissions);

		return missingPermissions.toArray(new String[missingPermissions.size()]);
	}

}
