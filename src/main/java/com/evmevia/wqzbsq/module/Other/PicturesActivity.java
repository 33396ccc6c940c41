/*
 * Shows a list of picture URLs in a pager and keeps currentPosition in step with the page on
 * screen. Each page's picture is requested when the page is selected, or shortly after start-up
 * for the first page. Save and share wait for modifiedImage and modifiedImageURL, which only the
 * download callback fills and which each page change clears. The dropdown menu reaches the same
 * save and share actions. On finish, the last page index goes back to the caller.
 */
package com.evmevia.wqzbsq.module.Other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.module.Share.PopupShareProduct;
import com.evmevia.zgbq.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import uk.co.senab.photoview.ImageViewWithText;
import uk.co.senab.photoview.sample.HackyViewPager;

/**
 * Pager over the "urls" extra, starting at "currentPosition". Save and share act on the bitmap
 * of the page on screen, once it has loaded.
 */
public class PicturesActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Debug Tag
	 */
	private static final String TAG = "<PicturesActivity>";
	public static final int REQUEST_CODE_PICTURES = 1003;

	private float screenWidth;
	protected int currentPosition;
	
	private myDropdownMenu dropdown_menu;
	private PopupShareProduct pop_share_product;
	
	/**
	 * These hold the loaded picture of the page on screen; a page change clears them.
	 */
	protected Bitmap modifiedImage = null;
	protected String modifiedImageURL = null;
	
	private TextView tv_counts;
	protected HackyViewPager vp;
	
	protected PicturesPagerAdapter picturesPagerAdapter;
	private ArrayList<String> list;
	private ArrayList<String> selectedList;
	


	@SuppressWarnings("deprecation")

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		setListener();
		fillData();
	}
	
	public void fillData() {
		
	}

	public static DisplayMetrics getScreenResolution(Activity activity) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics;
	}

	public void initView() {
		setContentView(R.layout.activity_pictures);
		DisplayMetrics dm = getScreenResolution(this);
		screenWidth = 1.0f * dm.widthPixels;
		vp = (HackyViewPager) findViewById(R.id.pictures_v);
		tv_counts = (TextView)findViewById(R.id.pictures_tv_count);
		// The list may be missing; the pager adapter and the first load are set up only when it
		// has items.
		list = getIntent().getStringArrayListExtra("urls");
		//判断用户进入详情页的时候加载的是第几张图
		currentPosition = getIntent().getIntExtra("currentPosition", 0);

		View rightView = findViewById(R.id.topbar_right);
		rightView.setOnClickListener(this);
		rightView.setVisibility(View.GONE);
		rightView.setBackgroundResource(R.drawable.menu_dropdown);
		

		ImageView left = (ImageView) findViewById(R.id.iv_back);
		left.setOnClickListener(this);
		
		ImageView right_savePhoto = (ImageView) findViewById(R.id.iv_save);
		right_savePhoto.setOnClickListener(this);
		
		ImageView right_sharePhoto = (ImageView) findViewById(R.id.iv_share);
		right_sharePhoto.setOnClickListener(this);
		
		TextView tv_count = (TextView) findViewById(R.id.pictures_tv_count);
		tv_count.setOnClickListener(this);

		selectedList = new ArrayList<String>();
		selectedList.addAll(list);

		if (list != null && list.size() > 0) {
			// The counter is 1-based. For example, position 2 of 5 pictures shows "3/5".
			tv_counts.setText((currentPosition + 1) + "/" + list.size());
			picturesPagerAdapter = new PicturesPagerAdapter();
			vp.setAdapter(picturesPagerAdapter);
			// 滚动到当前位置的图片
			vp.setCurrentItem(currentPosition, true);
			// 加载当前图片
			vp.postDelayed(new Runnable() {
				@Override
				public void run() {
					picturesPagerAdapter.loadImage(currentPosition);
				}
			}, 50);
		}
		
		findViewById(R.id.rl_sign).setVisibility(View.GONE);
		findViewById(R.id.sv_selectbutton).setVisibility(View.GONE);
		findViewById(R.id.line1).setVisibility(View.GONE);
		findViewById(R.id.btn_action).setVisibility(View.GONE);
		
		
		String TypeName = getIntent().getStringExtra("TypeName");
		ImageView tvTitle = (ImageView)findViewById(R.id.topbar_title);
		// The title picture is chosen by TypeName; any other value leaves the title as it was.
		if(TypeName.equalsIgnoreCase("动漫")){tvTitle.setImageDrawable(getResources().getDrawable(R.drawable.dongman)); } 
		else if(TypeName.equalsIgnoreCase("明星")){tvTitle.setImageDrawable(getResources().getDrawable(R.drawable.mingxing)); }
		else if(TypeName.equalsIgnoreCase("其它")){tvTitle.setImageDrawable(getResources().getDrawable(R.drawable.qita)); }
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_save:
			saveImage();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.topbar_right:
			dropdownMenu();
			break;
		case R.id.iv_share:
			popupShareProduct();
			break;
		}
	}
	
	private void dropdownMenu(){
		View view = LayoutInflater.from(this).inflate(R.layout.dropdown_menu , null ); 
		dropdown_menu = myDropdownMenu.getInstance ( this, view); 
		Drawable d = new BitmapDrawable(); 
		dropdown_menu.setBackgroundDrawable (d);
		dropdown_menu.setOutsideTouchable(true);
		dropdown_menu.setFocusable (true);
		view.setFocusableInTouchMode(true);
		dropdown_menu.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss() {
				// Menu index 1 saves and index 0 shares; any other index (or none) does nothing.
				if(dropdown_menu.mSelectindex == 1)
				{
					if(dropdown_menu!=null)saveImage();
				}
				if(dropdown_menu.mSelectindex == 0)
				{
					popupShareProduct();
				}
			}
		});
		 
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// The horizontal offset is the display width minus the menu width, measured from the title
		// view's left edge.
		int xpos = wm.getDefaultDisplay().getWidth()-dropdown_menu.getWidth();
		dropdown_menu.showAsDropDown(findViewById(R.id.id_app_title),xpos,0);
	}
	//返回时把当前图片序号带回上一页面
	@Override
	public void finish() {
		Intent mIntent = new Intent(); 
		// Returns result code 1 with the last shown page under "imageindex".
		mIntent.putExtra("imageindex",currentPosition);
		setResult(1, mIntent);
		super.finish();
	}

	public void setListener() {
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// The toast and the last scroll state live in the listener and persist across
			// callbacks.
			Toast toast = null;
			int currentPageScrollStatus = -1;
			@Override
			public void onPageScrollStateChanged(int state) {
				// 如果是拖动状态，表示从第一页再往后推或者从最后一页往前推，该手势其实是无效的
				currentPageScrollStatus = state;
			}

			@Override
			public void onPageScrolled(int position, float arg1,
					int positionOffsetPixels) {
				// On the first or last page, a drag that reports zero offset means the user is
				// pushing past the end. A hint is shown only when no earlier toast is still
				// visible, so repeated callbacks do not stack toasts.
				if(currentPosition==0){//第一页的时候
					if(positionOffsetPixels==0 && currentPageScrollStatus==ViewPager.SCROLL_STATE_DRAGGING){
						if(toast==null || toast.getView()==null || !toast.getView().isShown()){
							toast = Toast.makeText(PicturesActivity.this,"已经是第一页了！", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				}
				else if(currentPosition==list.size()-1){
					if(positionOffsetPixels==0 && currentPageScrollStatus==ViewPager.SCROLL_STATE_DRAGGING){
						if(toast==null || toast.getView()==null || !toast.getView().isShown()){
							toast = Toast.makeText(PicturesActivity.this,"已经是最后一页了！", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				// Clearing these makes save and share wait until the new page's picture arrives
				// through displayImage.
				modifiedImage = null;
				modifiedImageURL = null;
				tv_counts.setText((position + 1) + "/" + list.size());
				picturesPagerAdapter.loadImage(position);
			}
		});
	}
	public void popupShareProduct(){
		// Sharing does nothing until the current page's picture has loaded.
		if (modifiedImageURL == null) return;
		View view = LayoutInflater.from(this).inflate(R.layout.popup_product , null ); 
		
		pop_share_product = PopupShareProduct.getInstance ( this, view); 
		Drawable d = new BitmapDrawable(); 
		pop_share_product.setBackgroundDrawable (d);
		pop_share_product.setOutsideTouchable(true);
		pop_share_product.setFocusable (true);
		view.setFocusableInTouchMode(true);
		pop_share_product.imageURL = modifiedImageURL;
		pop_share_product.showAtLocation((View) findViewById(R.id.activity_photo_list), Gravity.TOP|Gravity.LEFT, 0, 0);
	} 
	public void saveImage()
	{
		String filePath = "";
		// The file name comes from the URL with the image-server prefix removed. ".jpg" and "%"
		// are dropped, the rest is URL-encoded as UTF-8, "%" is stripped again, and ".jpg" is
		// appended. Example: "a/b.jpg" becomes "a/b", then "a%2Fb", then "a2Fb.jpg".
		String ImgUrl = list.get(currentPosition);
		final String currentImgUrl = ImgUrl.substring(GG.configMgr.getImgServer().length());
		try {
			filePath += URLEncoder.encode(currentImgUrl.replace(".jpg", "").replace("%", ""), "utf-8")+".jpg";
			filePath= filePath.replace("%", "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If encoding fails, the current time in milliseconds names the file instead.
			filePath += System.currentTimeMillis()+".jpg";
		}
		// The toast is shown only when the save returns a non-null value.
		if (BitmapUtil.saveImageToGallery(this, modifiedImage,filePath) != null)
			Toast.makeText(this, "已保存至相册！", Toast.LENGTH_SHORT).show();
	}
	/**
	 * One view per position is cached in viewMap and reused. destroyItem drops a view the pager
	 * lets go of, unless its picture was made in the editor.
	 */
	public class PicturesPagerAdapter extends PagerAdapter {
		/**
		 * Views are keyed by page position; loadImage looks pages up here.
		 */
		public SparseArray<ViewGroup> viewMap = new SparseArray<ViewGroup>();
		private SparseArray<Float> rotationMap = new SparseArray<Float>();
		private SparseArray<String>loadedMap = new SparseArray<String>();
		final boolean loadonce;
		
		public PicturesPagerAdapter()
		{
			loadonce = false;
			ViewGroup view = (ViewGroup) View.inflate(PicturesActivity.this,
					R.layout.activity_pictures_pageritem, null);
			viewMap.put(currentPosition, view);

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view always leaves the pager, but a modified one stays in viewMap, so
			// instantiateItem returns the edited view when the page comes back.
			container.removeView((View) object);
			if (!((ImageViewWithText) ((ViewGroup) object).getChildAt(0)).IsModified())
				viewMap.remove(position);
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A cached view for the position is reused; otherwise one is inflated and cached.
			ViewGroup item = viewMap.get(position);
			if (item == null)
			{
				item = (ViewGroup) View.inflate(PicturesActivity.this,
						R.layout.activity_pictures_pageritem, null);
				viewMap.put(position, item);
			}
			container.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return item;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		public void loadImage(int pos)
		{
			ViewGroup container = viewMap.get(pos);
			if(container==null){return ;}
			// Records the URL for this position before loading.
			String urlOld = loadedMap.get(pos);
			loadedMap.put(pos, list.get(pos));
			ImageViewWithText imageView = (ImageViewWithText) container.getChildAt(0);
			if (list.get(pos).startsWith("http://") && !imageView.IsModified())
			{
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {}});
				displayImage(list.get(pos), imageView);preDownImage(pos);
			}
		}
		protected void preDownImage(final int pos){
			
		}
		public void displayImage(final String url, final ImageView imageView) {
			GG.loaderMgr.loadImageByHttpByScale(url, new ImageCallback2() {
				@Override
				public void imageLoaded(Bitmap bitmap, Object param) {
					if(bitmap!=null)
					{
						if(imageView!=null)imageView.setImageBitmap(bitmap);
						// Loading is asynchronous, so a picture becomes the save and share target
						// only if its URL still equals the URL of the page now on screen. A late
						// result for a page already swiped away still fills its own view.
						if(url.equals(list.get(currentPosition)))
						{
							modifiedImage = bitmap;
							modifiedImageURL = url;
						}
					}else{
						Log.d("error!", "bitmap == null");
					}
				}
			},1,null);
		}
	}
}
