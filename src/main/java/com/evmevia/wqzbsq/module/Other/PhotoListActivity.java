/*
 * Shows a template image fetched from the image server and lets the user type replacement text for
 * one or more of its signature slots, then sends the edits to the server and shows the image path
 * it returns. onCreate reads the TemplateS2C extra and decides from its TemplateKey whether
 * editing applies. In editing mode it loads the slot list through getSignList; otherwise it hides
 * the editing controls and offers share and a long-press menu instead. Typed text for each slot is
 * kept in final_data items' ModifiedText, swapped in and out of the input box by onSignSelected
 * and collected by goZB. displayImage's callback records loaded results in modifiedImage and
 * modifiedImageURL, which the share popup and the gallery save use, while switchbuttonstatus
 * toggles between the editing and result button sets.
 */
package com.evmevia.wqzbsq.module.Other;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjCallback;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjListCallback;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.loaders.LoaderListManager;
import com.evmevia.wqzbsq.module.Share.PopupShareProduct;
import com.evmevia.wqzbsq.msg.GoZBC2S;
import com.evmevia.wqzbsq.msg.GoZBS2C;
import com.evmevia.wqzbsq.msg.SignListC2S;
import com.evmevia.wqzbsq.msg.SignListS2C;
import com.evmevia.wqzbsq.msg.StatisticC2S;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.wqzbsq.utils.Utils;
import com.evmevia.zgbq.R;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.photoview.ImageViewWithText;

public class PhotoListActivity extends BaseActivity implements
		View.OnClickListener {

	EditText tv_name = null;
	ImageViewWithText dragImageView = null;
	private ViewTreeObserver viewTreeObserver;
	private int state_height;
	private int window_height;
	private int window_width;
	Typeface mFace = null;
	/**
	 * True unless the template's key is NOT_SIGN; when false, the editing controls are hidden and
	 * the demo image itself becomes the shareable result.
	 */
	boolean needSign = true;

	TemplateS2C mData = null;
	/**
	 * Slot list from the server, null until getSignList succeeds; each item's ModifiedText holds
	 * that slot's unsent input, and submit refuses to run while this is null.
	 */
	List<SignListS2C> final_data = null;
	/**
	 * Index into final_data of the slot whose text is in the input box; -1 means none selected
	 * yet, so the first onSignSelected call stores nothing.
	 */
	int mSignIndex = -1;
	TextView mCurrentSignTextView = null;
	/**
	 * Slot id sent by goZB when the list has exactly one entry; set from that entry in
	 * getSignList, otherwise it stays 1.
	 */
	int mSignId = 1;
	/**
	 * Time of the last submit in milliseconds, used in the saved gallery file name; it holds 1234
	 * until a submit happens.
	 */
	long mActionTime = 1234;

	/**
	 * 生成的分享v背景 Bitmap
	 */
	Bitmap modifiedImage = null;
	
	/**
	 * 商品分享弹出框
	 */
	private PopupShareProduct pop_share_product;
	
	/**
	 * 长按弹出框
	 */
	private myPopupMenu pop_menu;
	
	/**
	 * 生成的图片的URL
	 */
	String modifiedImageURL = null;

	// 计算得屏幕像素
	int CalclateSize() {
		// Only the width is returned; the full size is just logged.
		Display display = getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		Log.d("display=", "display.x = " + outSize.toString());

		return outSize.x;
	}
	
	protected boolean DecideSign (){
		// A null TemplateKey counts as needing signing; only the text NOT_SIGN, ignoring case,
		// turns it off. mData must already be set, so onCreate calls this after reading the extra.
		return mData.TemplateKey == null || (!mData.TemplateKey.equalsIgnoreCase("NOT_SIGN"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photolist);

		Intent intent = getIntent();
		// Every later method reads mData, so this extra must be present and hold a TemplateS2C.
		mData = (TemplateS2C) intent.getSerializableExtra("TemplateS2C");
		needSign = DecideSign();
		
		setTitle (intent);

		LinearLayout rl_logo = (LinearLayout) findViewById(R.id.rl_logo);
		// Before the first layout these sizes are normally zero; the global layout listener below
		// reads them again once the view has been measured.
		window_height = rl_logo.getHeight();
		window_width = rl_logo.getWidth();
		dragImageView = (ImageViewWithText) findViewById(R.id.iv_logo);
		dragImageView.setmActivity(this);
		
		// With bInit true the demo image is shown but, in editing mode, not recorded as a result.
		displayImage (true);
		

		viewTreeObserver = dragImageView.getViewTreeObserver();

		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// state_height starts at 0, so the first layout pass with a nonzero frame
						// top captures the sizes and later passes skip them; while the top inset
						// is 0 the capture repeats on every layout.
						if (state_height == 0) {
							// 获取状况栏高度
							Rect frame = new Rect();
							getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							state_height = frame.top;
							window_height = findViewById(R.id.rl_logo).getHeight();
							window_width = findViewById(R.id.rl_logo).getWidth();
							dragImageView.setScreen_H(window_height);
							dragImageView.setScreen_W(window_width);
						}

					}

				});

		tv_name = (EditText) findViewById(R.id.tv_name);

		tv_name
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						boolean doSign = false;

						// IME_NULL arrives when Enter is pressed instead of an IME action; it is
						// routed through btn_action so the same submit path in onClick runs.
						if (actionId == EditorInfo.IME_NULL) {
							ImageView btn = (ImageView) findViewById(R.id.btn_action);
							btn.performClick();

							doSign = true;
						}

						return doSign;
					}
				});

		ImageView btn = (ImageView) findViewById(R.id.btn_action);
		btn.setOnClickListener(this);

		ImageView iv_restore = (ImageView) findViewById(R.id.iv_restore);
		iv_restore.setOnClickListener(this);

		ImageView iv_share = (ImageView) findViewById(R.id.iv_share);
		iv_share.setOnClickListener(this);

		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		// Editing mode starts with the editing button set; otherwise the top-bar share button is
		// shown and a long press on the image opens the menu.
		if (needSign) {
			switchbuttonstatus(true);
		} else {
			findViewById(R.id.rl_action).setVisibility(android.view.View.GONE);
			findViewById(R.id.rl_sign).setVisibility(android.view.View.GONE);
			findViewById(R.id.sv_selectbutton)
					.setVisibility(android.view.View.GONE);
			findViewById(R.id.line1).setVisibility(android.view.View.GONE);
			
			ImageView tvShare = (ImageView) findViewById(R.id.topbar_right);
			tvShare.setOnClickListener(this);
			tvShare.setVisibility(android.view.View.VISIBLE);
			
			findViewById(R.id.iv_logo).setLongClickable(true);
			findViewById(R.id.iv_logo).setOnLongClickListener(new View.OnLongClickListener() {
				
				public boolean onLongClick(View v) {
					
					PhotoListActivity.this.popupMenu();
					
					// Returning false leaves the long press unconsumed, so the ordinary click on
					// release can still reach onClick.
					return false;
				}
			});
		}

		findViewById(R.id.rl_sign).setOnClickListener(this);
		findViewById(R.id.iv_logo).setOnClickListener(this);
		

		// The slot list is fetched only in editing mode, so final_data stays null when needSign is
		// false.
		if (needSign) {
			getSignList();
		}
	}

	protected void setTitle (Intent intent){
		String TypeName = intent
				.getStringExtra("TypeName");
		TextView tvTitle = (TextView) findViewById(R.id.topbar_title);
		tvTitle.setText(TypeName);
	}

	protected void displayImage (boolean bInit){
		// The demo image URL is the image server base plus the URL-encoded TemplateDemoUrl.
		displayImage(GG.configMgr.getImgServer()
				+ UrlUtil.encodeUrlName(mData.TemplateDemoUrl), bInit);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_share:
		case R.id.topbar_right:
			// Share reports a statistic first, then asks prepareLocalBitmap for a bitmap; the
			// popup opens only when modifiedImage is non-null.
			statistic();
			prepareLocalBitmap();
			if (null != modifiedImage){
				popupShareProduct();
			}
			break;
		case R.id.iv_logo:
			Utils.hideInputMethod(this);
			prepareLocalBitmap();
			
			// Tapping the image in editing mode opens the save menu only once a result image
			// exists.
			if (needSign && null != modifiedImage){
				popupMenu();
			}
			break;
		case R.id.rl_sign:
			// Tapping the slot row focuses the input and asks the input method to show the
			// keyboard.
			EditText tv_name = (EditText) findViewById(R.id.tv_name);
			tv_name.setFocusable(true);
			tv_name.setFocusableInTouchMode(true);
			tv_name.requestFocus();
			tv_name.findFocus();

			// auto popup input method
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(tv_name, 0);

			break;
		case R.id.iv_restore:
			restoreImageView();
			break;

		case R.id.btn_action:
			EditText et_name = (EditText) findViewById(R.id.tv_name);
			String inputText = et_name.getText().toString();
			// Without the slot list there is nothing to send, so a toast is shown and the submit
			// stops here.
			if (final_data == null) {
				Toast.makeText(this, "签名列表为空，请返回主界面重新进入！",
						Toast.LENGTH_SHORT).show();
				break;
			}

			//store the input to memory
			if (final_data.size() > 1) {
				if (mSignIndex >= 0) {
					if (inputText != null) {
						SignListS2C item = final_data.get(mSignIndex);
						item.ModifiedText = inputText;
						final_data.set(mSignIndex, item);
					}
				}
			}

			Utils.hideInputMethod(this);
			// Stamped before the request so the gallery file name reflects this submit.
			mActionTime = System.currentTimeMillis();
			goZB (inputText);

			break;
		}
	}

	protected void restoreImageView(){
		// Reloads the demo image straight into dragImageView, bypassing displayImage so nothing is
		// recorded as a result, then returns to the editing buttons and clears modifiedImage so
		// share and save stay off.
		GG.loaderMgr.loadImageByHttpByScale(GG.configMgr.getImgServer()
				+ UrlUtil.encodeUrlName(mData.TemplateDemoUrl), dragImageView,
				1, null);
		switchbuttonstatus(true);
		modifiedImage = null;
	}

	/**
	 * Does nothing here, so share and the menu rely on modifiedImage set by displayImage;
	 * PhotoListV2Activity overrides it to capture the view.
	 */
	protected void prepareLocalBitmap (){

	}

	private void DrawOnBitmap(Bitmap b, String str) {
		if (str == null || str.length() == 0)
			str = "高富帅!!!";

		Date cStart = new java.util.Date();
		long dStart = cStart.getTime();
		
		Bitmap bmOverlay = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
				b.getConfig());

		Canvas canvas = new Canvas(bmOverlay);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawBitmap(b, 0, 0, paint);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DEV_KERN_TEXT_FLAG);
		textPaint.setTextSize(64);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.RED);
		if (mFace != null)
			textPaint.setTypeface(mFace);
		canvas.drawText(str, 100, 100, textPaint);
		
		Date cFinish = new java.util.Date();
		long dFinish = cFinish.getTime();
		String times = "time=" + (dStart - dFinish) +" ## ";
		canvas.drawText(str, 100, 100, textPaint);
		canvas.drawText(times, 100, 200, textPaint);
		
		dragImageView.setImageBitmap(bmOverlay);
	}

	protected void getSignList() {
		// Requests this template's slots by TemplateId; views are touched only inside
		// runOnUiThread.
		String url = GG.configMgr.getServerUrl("zbsq_listSign");
		Gson gson = new Gson();

		SignListC2S msg = new SignListC2S();

		msg.TemplateId = mData.TemplateId;

		LoaderListManager<SignListS2C> loaderListManager = new LoaderListManager<SignListS2C>();
		loaderListManager.loaderServerObjList(this, url,
				msg, new IServerRemoteObjListCallback<SignListS2C> () {
					public void onSucess(
							List<SignListS2C>  data,
							Object params) {
						// A null or empty list goes to onFailure, which only logs, leaving
						// final_data unchanged.
						if (data == null || data.isEmpty()) {
							onFailure(params);
						} else {				
							Log.d("zbsq_goZB, size=", "" + data.size());
							final_data = data;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									findViewById(R.id.sv_selectbutton)
											.setVisibility(
													android.view.View.GONE);
									if (final_data != null) {
										// One slot: its original text is shown and its id kept in
										// mSignId, with no selector. Several: displayButton builds
										// a selector.
										if (final_data.size() == 1) {

											SignListS2C item = final_data
													.get(0);
											TextView tv_oldtext = (TextView) findViewById(R.id.tv_oldtext);
											tv_oldtext.setText(item.SignText);
											mSignId = item.SignId;
										} else {
											displayButton();
										}
									}

								}
							});
							

						}
					}

					public void onFailure(Object params) {
						Log.d("zbsq_goZB, size=", "failure!!!");
					}
				}, SignListS2C.class, null);

	}

	protected void displayButton() {
		HorizontalScrollView sv_selectbutton = (HorizontalScrollView) findViewById(R.id.sv_selectbutton);
		sv_selectbutton.setVisibility(android.view.View.VISIBLE);

		LinearLayout rl_selectbutton = (LinearLayout) findViewById(R.id.rl_selectbutton);

		// One TextView per slot, tagged with its index so the click handler can map back into
		// final_data.
		for (int index = 0; index < final_data.size(); ++index) {
			TextView tvSign = new TextView(this);
			tvSign.setText(final_data.get(index).SignText);

			// A color state list is parsed from the XML resource for each button, and the parser
			// is closed afterwards.
			XmlResourceParser xpp = getResources().getXml(
					R.xml.textcolor_signbutton);
			ColorStateList csl = null;

			try {
				csl = ColorStateList.createFromXml(getResources(), xpp);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xpp.close();

			tvSign.setTextColor(csl);
			tvSign.setPadding(dip2px(this, 4), dip2px(this, 4),
					dip2px(this, 18), dip2px(this, 4));

			tvSign.setBackgroundResource(R.drawable.back_signbutton);

			tvSign.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

			tvSign.setTag(new Integer(index));
			tvSign.setSingleLine(true); 
			tvSign.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			tvSign.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setSelected(true);

					// Selection is kept on one button at a time: the previous button is
					// deselected, and clicking the same one again leaves it selected.
					if (mCurrentSignTextView != (TextView) v) {
						if (mCurrentSignTextView != null) {
							mCurrentSignTextView.setSelected(false);
						}
					}
					mCurrentSignTextView = (TextView) v;

					onSignSelected((Integer) v.getTag());
				}

			});

			// Clicking the first button selects it and loads slot 0 into the input box before the
			// other buttons exist.
			if (index == 0) {
				tvSign.performClick();
			}

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					dip2px(this, 90), LinearLayout.LayoutParams.MATCH_PARENT);
			p.setMargins(0, 0, dip2px(this, 10), 0);

			rl_selectbutton.addView(tvSign, p);
		}

		// The first button's click has already set mSignIndex to 0, so this call matches the
		// current index and does nothing.
		onSignSelected(0);
	}

	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.33 is 13.3,
		// plus 0.5 gives 13.8, truncated to 13.
		return (int) (dpValue * scale + 0.5f);
	}

	private void onSignSelected(int index) {
		// Reselecting the current slot does nothing. Otherwise the box's text is first stored into
		// the outgoing slot's ModifiedText, then the incoming slot's original text is shown and
		// its saved edit, or an empty box, is restored with the cursor at the end.
		if (mSignIndex != index) {
			if (mSignIndex >= 0) {
				EditText et_name = (EditText) findViewById(R.id.tv_name);
				String inputText = et_name.getText().toString();

				SignListS2C item = final_data.get(mSignIndex);
				item.ModifiedText = inputText;
				final_data.set(mSignIndex, item);
			}

			mSignIndex = index;

			SignListS2C item = final_data.get(mSignIndex);
			TextView tv_oldtext = (TextView) findViewById(R.id.tv_oldtext);
			tv_oldtext.setText(item.SignText);

			EditText tv_name = (EditText) findViewById(R.id.tv_name);
			if (item.ModifiedText != null) {
				tv_name.setText(item.ModifiedText);
				tv_name.setSelection(item.ModifiedText.length());
			} else {
				tv_name.setText("");
			}
		}
	}

	public void goZB(String inputText) {
		// Runs only when isWaitingEx returns false; the wait dialog is shown before the request
		// goes out.
		if (!isWaitingEx()) {

			showWaitDialog();

			String url = GG.configMgr.getServerUrl("zbsq_goZB");
			Gson gson = new Gson();

			GoZBC2S msg = new GoZBC2S();

			msg.TemplateId = mData.TemplateId;

			// One slot sends mSignId with the raw input, even when empty; several slots send only
			// entries with non-empty ModifiedText. Example: three slots edited to "A", "" and null
			// produce a single pair.
			if (final_data.size() == 1) {
				msg.add(mSignId, inputText);
			} else
				for (int i = 0; i < final_data.size(); ++i) {
					SignListS2C item = final_data.get(i);

					if (item.ModifiedText != null
							&& item.ModifiedText.length() > 0) {
						msg.add(item.SignId, item.ModifiedText);
					}
				}

			GG.loaderMgr.loaderServerObj(this, url, msg, new IServerRemoteObjCallback() {
						public void onSucess(Object o,
								Object params) {
							if (o == null) {
								onFailure(params);
							} else {
								final GoZBS2C result = (GoZBS2C) o;
								Log.d("zbsq_goZB, url=", result.Msg);

								// Status "0" means an error whose Msg is shown as a toast; any
								// other status treats Msg as an image path under the image server,
								// and displayImage's callback hides the wait dialog once it loads.
								if (result.Status
										.equalsIgnoreCase("0")) {
									hideWaitDialog();
									Toast.makeText(
											PhotoListActivity.this,
											result.Msg,
											Toast.LENGTH_SHORT).show();
								} else {

									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											displayImage(GG.configMgr.getImgServer() + result.Msg, false);
										}
									});
								}
							}
						}

						public void onFailure(Object params) {
							hideWaitDialog();
						}
					}, GoZBS2C.class, null);
		}

	}

	protected void displayImage(String url, boolean bInit) {
		// When needSign is false every loaded image becomes the shareable result; in editing mode
		// only non-initial loads, the server result, do, and they also switch to the result
		// buttons. A null bitmap is logged and leaves the state unchanged.
		GG.loaderMgr.loadImageByHttpByScale(url,
				new ImageCallback2() {

					@Override
					public void imageLoaded(Bitmap bitmap, Object params) {
						hideWaitDialog();
						if (bitmap != null) {
							if (dragImageView != null) {

								dragImageView.setImageBitmap(bitmap);

								if (false == needSign) {
									modifiedImage = bitmap;
									modifiedImageURL = url;
								}
								
								if (needSign && false == bInit){
									modifiedImage = bitmap;
									modifiedImageURL = url;
									
								}

								if (needSign && false == bInit)
									switchbuttonstatus(false);
							}
						} else {
							Log.d("error!", "bitmap == null");
						}
					}
				}, 1, null);
	}

	protected void switchbuttonstatus(boolean init) {
		// true shows the editing set, with the selector only for more than one slot; false shows
		// restore and share and hides every editing view.
		if (init) {
			findViewById(R.id.iv_restore)
					.setVisibility(android.view.View.GONE);
			findViewById(R.id.iv_share).setVisibility(android.view.View.GONE);
			findViewById(R.id.btn_action).setVisibility(android.view.View.VISIBLE);
			findViewById(R.id.line1).setVisibility(android.view.View.VISIBLE);
			findViewById(R.id.rl_sign).setVisibility(android.view.View.VISIBLE);
			if (final_data != null && final_data.size() > 1) {
				findViewById(R.id.sv_selectbutton).setVisibility(
						android.view.View.VISIBLE);
			} else {
				findViewById(R.id.sv_selectbutton).setVisibility(
						android.view.View.GONE);
			}

		} else {
			findViewById(R.id.iv_restore)
					.setVisibility(android.view.View.VISIBLE);
			findViewById(R.id.iv_share).setVisibility(android.view.View.VISIBLE);
			findViewById(R.id.btn_action).setVisibility(android.view.View.GONE);
			findViewById(R.id.line1).setVisibility(android.view.View.GONE);
			findViewById(R.id.rl_sign).setVisibility(android.view.View.GONE);
			findViewById(R.id.sv_selectbutton).setVisibility(
					android.view.View.GONE);
		}
	}

	/**
	 * 分享商品
	 */
	private void popupShareProduct() {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_product,
				null);

		// The share popup is handed modifiedImageURL as its image URL and anchored at the top-left
		// of the root layout.
		pop_share_product = PopupShareProduct.getInstance(this,
				view);

		pop_share_product.setBackgroundDrawable(new BitmapDrawable());
		pop_share_product.setOutsideTouchable(true);
		pop_share_product.setFocusable(true);
		view.setFocusableInTouchMode(true);
		pop_share_product.imageURL = modifiedImageURL;
		pop_share_product.showAtLocation((View) findViewById(R.id.activity_photo_list),
				Gravity.LEFT | Gravity.TOP, 0, 0);
	}
	
	
	
	private void popupMenu() {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_menu,
				null);

		pop_menu = myPopupMenu.getInstance(this,
				view);
		pop_menu.setBackgroundDrawable(new BitmapDrawable());
		pop_menu.setOutsideTouchable(true);
		pop_menu.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// Saving happens on dismiss, and only when the menu recorded choice 1 and a result bitmap
		// exists.
		pop_menu.setOnDismissListener(new PopupWindow.OnDismissListener()
		{

			@Override
			public void onDismiss() {
				if (pop_menu.mSelectindex == 1 && modifiedImage != null)
					saveImageToGallery(PhotoListActivity.this, modifiedImage);
			}
		});
		pop_menu.showAtLocation((View) findViewById(R.id.activity_photo_list),
				Gravity.LEFT | Gravity.TOP, 0, 0);
	}
	
	
	protected void saveImageToGallery(Context context, Bitmap bmp) {
		int templateId = mData.TemplateId;
		
		// Template id, submit time and a trailing underscore before .jpg, e.g. 5_98765_.jpg;
		// before any submit the time part is 1234.
		String fileName = templateId + "_" + mActionTime + "_" + ".jpg";
		
		BitmapUtil.saveImageToGallery(context, bmp ,fileName);
		Toast.makeText(this, "已保存至相册！", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnConnectedNetwork() {
		
		hideWaitDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 确定按键可用 且 处于等待状态时生效 若等待框弹出 则使其消失
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isWaiting()) {
			hideWaitDialog();
		}
		// The key is always passed on to the default handling, so Back also proceeds after the
		// dialog is hidden.
		return super.onKeyDown(keyCode, event);
	}
	
	protected void statistic(){
		String url = GG.configMgr.getServerUrl("zbsq_stat");
		Gson gson = new Gson();
		
		StatisticC2S msg = new StatisticC2S ();
		
		msg.TemplateId = mData.TemplateId;
		// Reports a Share action for this template; the reply is only logged on status "1", and
		// failures are dropped.
		msg.Item = "Share";
		
		GG.loaderMgr.loaderServerObj(this, url, msg, new IServerRemoteObjCallback() {
					public void onSucess(Object o,Object params) {
						if (o == null) {
							onFailure(params);
						} else {
							final GoZBS2C result = (GoZBS2C) o;
							if (result.Status.equalsIgnoreCase("1"))
								Log.i("statistic", "success!");

						}   
					}

					public void onFailure(Object params) {
					}
				}, GoZBS2C.class, null);
	}
}
