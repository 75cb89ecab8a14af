/*
 * Lets the user pick a puzzle background, either a solid color or an image, and hands the choice
 * back to the screen that launched it. onCreate first has InitArgs read the launch extras, and
 * only accepts them when they carry KEY_PUZZLE_INTENT_FROM_0. InitCategoryList then inflates the
 * same category layout twice, colors first and images second, and marks the current choice in one
 * of the two grids. Selecting a color or an image writes KEY_PUZZLE_INTENT_FROM_2, the URL and the
 * color into the launching intent, sets RESULT_ACTIVITY_PUZZLE_YES and closes the screen; the X
 * button closes it with RESULT_CANCELED.
 */
package com.bramerel.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramerel.puzzle.components.ColorAdapter;
import com.bramerel.puzzle.components.ImageAdapter;
import com.bramerel.puzzle.util.DensityUtils;
import com.bramerel.puzzle.util.ImageShowManager;

import java.util.ArrayList;

/**
 * 选择背景图（色）界面
 */
public class SelBkImgActivity extends Activity {
	private static final String TAG = "SelBkImgActivity";
	
	protected LayoutInflater m_inflater = null;
	protected ViewGroup m_rootLayout = null;
	protected RelativeLayout m_bgImgListLayout = null;
	protected RelativeLayout m_bgColorListLayout = null;
	protected TextView m_bgColorText = null;
	protected GridView m_bgColorGrid = null;
	protected ColorAdapter m_bgColorAdpt = null;
	/**
	 * Both lists come from the launch extras, and InitCategoryList iterates them, so the caller is
	 * expected to supply both.
	 */
	protected ArrayList<String> m_afBgImgList = null;
	protected int[] m_colors = null;
	/**
	 * A non-empty URL means an image is the current choice; an empty URL means m_selBgColor is.
	 */
	protected String m_selBgImgURL = "";
	protected int m_selBgColor = 0;
	
	// 子分类名称和对应的GridView
	protected TextView m_bgImgText = null;
	protected GridView m_bgImgGrid = null;
	protected ImageAdapter m_bgImgAdpt = null;
	protected ImageShowManager m_bgImgISM = null;
	
	// 取色界面的点击事件
	protected AdapterView.OnItemClickListener OnClickBgColorGrid
		= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, 
				View view, int position, long id) {
			if ( m_selBgImgURL == null ) {
				m_selBgImgURL = "";
			}
			m_selBgImgURL = "";
			// A color pick clears the URL, so the caller receives an empty URL together with the
			// chosen color.
			m_selBgColor = m_colors[position];
		
			// The result reuses the launching intent; putExtras overwrites any incoming values
			// stored under the same keys.
			Intent intent = getIntent();
			Bundle newExtras = new Bundle();
			{				
				newExtras.putInt(
					ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM, ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_2
					);
				newExtras.putString(
					ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_IMGURL, m_selBgImgURL
					);
				newExtras.putInt(
					ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_COLOR, m_selBgColor
					);
			}
			intent.putExtras(newExtras);
			setResult(ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_YES, intent);
			finish();
		}
	};
	
	// 取图界面的点击事件
	protected AdapterView.OnItemClickListener OnClickBgImgGrid
		= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, 
				View view, int position, long id) {
			// m_bgImgISM is assigned only once InitCategoryList has built the image adapter; until
			// then, image clicks are ignored.
			if ( m_bgImgISM == null ) {
				return;
			}

			// An image pick leaves m_selBgColor as it was, so the previous color is returned
			// alongside the URL.
			m_selBgImgURL = (String) m_bgImgAdpt.getItem(position);
			m_bgImgAdpt.setChecked(position, true);
			// 通知选定了背景图
			Intent intent = getIntent();
			Bundle newExtras = new Bundle();
			{				
				newExtras.putInt(
					ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM, ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_2
					);
				newExtras.putString(
					ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_IMGURL, m_selBgImgURL
					);
				newExtras.putInt(
					ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_COLOR, m_selBgColor
					);
			}
			intent.putExtras(newExtras);
			setResult(ChoosePhotoConst.RESULT_ACTIVITY_PUZZLE_YES, intent);
			finish();
		}
	};
	
	// 退出键点击事件处理
	protected View.OnClickListener OnClickBtnX
		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = getIntent();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	};
	

	// Activity的生命周期接口
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_selbg_activity);
		m_inflater = this.getLayoutInflater();
		
		// 取内容区域的第一个子布局作为根布局
		ViewGroup mainLayout = findViewById(android.R.id.content);
		m_rootLayout = mainLayout;
		// m_rootLayout becomes the first child of the content view, which is the root of
		// photo_selbg_activity; if the content view is missing, it stays null and InitCategoryList
		// returns early.
		if ( m_rootLayout != null ) {
			m_rootLayout = (ViewGroup) mainLayout.getChildAt(0);
		}
		
		// 初始化界面参数
		if ( !InitArgs() ) {
			finish();
			return;
		}
		
		// 初始化分类列表
		InitCategoryList();
		
		Button backBt = findViewById(R.id.photo_selbg_btn_x);
		backBt.setOnClickListener(OnClickBtnX);
	}
	
	
	protected boolean InitArgs() {
		Intent intent = getIntent();
		if ( intent == null ) {
			return false;
		}
		
		Bundle extras = intent.getExtras();
		if ( extras == null ) {
			return false;
		}
		
		// A missing origin key yields KEY_PUZZLE_INTENT_FROM_DEFAULT, which goes through the same
		// FROM_0 comparison.
		int intentFrom = extras.getInt(
				ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM, ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_DEFAULT
				);
		if ( intentFrom != ChoosePhotoConst.KEY_PUZZLE_INTENT_FROM_0 ) {
			return false;
		}
		
		m_selBgImgURL = extras.getString(ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_IMGURL);
		if ( m_selBgImgURL == null ) {
			m_selBgImgURL = "";
		}
		
		m_selBgColor = extras.getInt(ChoosePhotoConst.KEY_PUZZLE_SEL_BACK_COLOR, 0);
		m_colors = extras.getIntArray(ChoosePhotoConst.KEY_PUZZLE_BACK_COLOR_LIST);
		m_afBgImgList = extras.getStringArrayList(ChoosePhotoConst.KEY_PUZZLE_BACK_IMGURL_LIST);
		
		return true;
	}
	
	
	protected void InitCategoryList() {
		if ( m_rootLayout == null ) {
			return;
		}
		
		// The color section gets a fixed height of 240 dp, converted to pixels, while the image
		// section added later takes the remaining room.
		int rootHeight = DensityUtils.dip2px(this, 240.0f);
		RelativeLayout.LayoutParams childParams
			= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rootHeight);
		{
			// 先处理取色界面
			m_bgColorListLayout = (RelativeLayout) m_inflater.inflate(
				R.layout.photo_selbg_category, null
				);
			m_rootLayout.addView(m_bgColorListLayout, childParams);
			// 取色的Adapter
			m_bgColorGrid = m_bgColorListLayout.findViewById(
				R.id.photo_class_list
				);
			m_bgColorText = m_bgColorListLayout.findViewById(
				R.id.photo_class_name
				);
			m_bgColorText.setText(
					R.string.photo_puzzle_background_purecolor);
			m_bgColorAdpt = new ColorAdapter(this, m_colors);
			m_bgColorGrid.setAdapter(m_bgColorAdpt);
			m_bgColorGrid.setFocusable(true);
			m_bgColorGrid.setOnItemClickListener(OnClickBgColorGrid);

			// 标记选定哪种颜色 
			if ( !(m_selBgImgURL != null && m_selBgImgURL.length() > 0) ) {
				for (int i = 0; i < m_colors.length; ++i) {
					if ( m_selBgColor == m_colors[i] ) {
						m_bgColorAdpt.setChecked(i, true);
						break;
					}
				} 
			}
		}
		
		{
			// 接着处理取图界面
			m_bgImgListLayout = (RelativeLayout) m_inflater.inflate(
				R.layout.photo_selbg_category, null
				);
			childParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			childParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			m_rootLayout.addView(m_bgImgListLayout, childParams);
			// 取图的Adapter
			m_bgImgGrid = m_bgImgListLayout.findViewById(
				R.id.photo_class_list
				);
			m_bgImgText = m_bgImgListLayout.findViewById(
				R.id.photo_class_name
				);
			m_bgImgText.setText(
					R.string.photo_puzzle_background_picture);
			AssetManager assetManager = getAssets();
			m_bgImgAdpt = new ImageAdapter(
				this, m_afBgImgList, ImageView.ScaleType.CENTER_CROP, assetManager
				);
			// Storing this manager enables the image-click listener.
			m_bgImgISM = m_bgImgAdpt.getImageShowManager();
			m_bgImgGrid.setAdapter(m_bgImgAdpt);
			m_bgImgGrid.setFocusable(true);
			m_bgImgGrid.setOnItemClickListener(OnClickBgImgGrid);
			
			// 标记选定哪张图
			if ( m_selBgImgURL != null && m_selBgImgURL.length() > 0 ) {
				for (int i = 0; i < m_afBgImgList.size(); ++i) {
					String imgURL = m_afBgImgList.get(i);
					if ( imgURL.equalsIgnoreCase(m_selBgImgURL) ) {
						m_bgImgAdpt.setChecked(i, true);
					}
				} 
			}
		}
	}

    /**
     * Logs the new orientation, then leaves the actual handling to the base class.
     */
    @Override    
    public void onConfigurationChanged(Configuration newConfig) {    
    	String str;
    	if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
        	str = "landscape";
        }
        else {
        	str = "portrait";
        }
    	Log.d(TAG, "current orientation == " + str);
        super.onConfigurationChanged(newConfig);    
    }  
    
}
