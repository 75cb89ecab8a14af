package com.bramerel.puzzle;

/**
 * 
 * ChoosePhotoConst Puzzle体系里常量定义
 *
 */
public class ChoosePhotoConst {
	
	// 传入和传出的Intent消息, Intent是PutExtra(Bundle)
	
	// 输入启动时Intent, Bundle里元素的Key
	/**
	 * Bundle  ArrayList<String> 指定的大图路径列表
	 */
	public static final String KEY_PUZZLE_INPUT_IMAGE_BIG="PUZZLE_INPUT_IMAGE_BIG";

	/**
	 * Bundle String 指定的保存路径
	 */
	public static final String KEY_PUZZLE_PATH_SAVE="PUZZLE_PATH_SAVE";

	/**
	 * Bundle long
	 */
	public static final String KEY_PUZZLE_START_TIMESTAMP = "PUZZLE_START_TIMESTAMP";

	/**
	 * Bundle String 指定的保存文件类型
	 * 如"jpg"
	 */
	public static final String KEY_PUZZLE_SAVE_IMAGE_TYPE="PUZZLE_SAVE_IMAGE_TYPE";
	
	/**
	 * Bundle 指定的小图路径及对应关系列表
	 * @type ImageInfo必须是 Parcelable的
	 */
	public static final String KEY_PUZZLE_IMAGE_INFO_LIST="PUZZLE_IMAGE_INFO_LIST";
	

	/**
	 * Bundle 指定颜色拼图的颜色列表
	 */
	public static final String KEY_PUZZLE_BACK_COLOR_LIST="PUZZLE_BACK_COLOR_LIST";
	/**
	 * Bundle 指定背景图片的地址列表
	 */
	public static final String KEY_PUZZLE_BACK_IMGURL_LIST="PUZZLE_BACK_IMGURL_LIST";

	public static final String KEY_PUZZLE_SEL_BACK_COLOR="PUZZLE_SEL_BACK_COLOR";
	
	public static final String KEY_PUZZLE_SEL_BACK_IMGURL="PUZZLE_SEL_BACK_IMGURL";

	/**
	 * Integer tag naming the launching screen; ChoosePhotoActivity always sends
	 * KEY_PUZZLE_INTENT_FROM_1.
	 */
	public static final String KEY_PUZZLE_INTENT_FROM="PUZZLE_INTENT_FROM";


	public static final int KEY_PUZZLE_INTENT_FROM_0=0;

	public static final int KEY_PUZZLE_INTENT_FROM_1=1;

	public static final int KEY_PUZZLE_INTENT_FROM_2=2;

	public static final int KEY_PUZZLE_INTENT_FROM_3=3;

	public static final int KEY_PUZZLE_INTENT_FROM_DEFAULT=-1;

	// 用 StartActivityForResult 启动 PuzzleActivity 时的传入的 RequestCode参数

	/**
	 * StartActivityForResult 启动时有效
	 */
	public static final int REQUEST_ACTIVITY_PUZZLE = 2001;

	// PuzzleActivity 执行完后返回的 Result

	/**
	 * puzzle 顺利执行完，输出图片已经生成
	 * 相应的Intent有效 Bundle里的KEY_PUZZLE_PATH_SAVE项指定了生成的文件路径
	 */
	public static final int RESULT_ACTIVITY_PUZZLE_YES=1;
	
	/**
	 * 取消操作， 输出拼图文件不会生成
	 */
	public static final int RESULT_ACTIVITY_PUZZLE_NO=0;

	/**
	 * 操作执行，但拼图文件保存失败
	 */
	public static final int RESULT_ACTIVITY_PUZZLE_SAVE_FAILED=-1;
}
