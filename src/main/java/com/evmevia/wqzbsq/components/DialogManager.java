/*
 * Builds confirmation dialogs through a shared instance. Most public methods inflate alert_layout
 * (or alert_layout_ok), set the message and button labels, and wire the OK button to call the
 * caller's listener and then dismiss; the shorter overloads fill in defaults and funnel into the
 * six-argument showDialogCustomByMsg. Each method creates, shows and then replaces the window
 * content of a new AlertDialog, so it must be called on the UI thread with a Context that can host
 * a dialog. The two private showDialog variants instead use the stock AlertDialog layout with
 * fixed 是/否 buttons.
 */
package com.evmevia.wqzbsq.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.utils.Utils;
import com.evmevia.zgbq.R;

public class DialogManager {
	private static DialogManager _instance; 
	/**
	 * Created on the first call and shared afterwards; the instance holds no state of its own.
	 */
	public static  DialogManager instance() {
		if(_instance==null){
			_instance=new DialogManager();
		}
		return _instance;
	}
	
	
	//显示提示对话框
	private void showDialog(final Context context, String title, String msg,DialogInterface.OnClickListener oKListener){
		// A null listener on the negative button still closes the dialog, since AlertDialog
		// buttons dismiss by default.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton("是", oKListener).setNegativeButton("否", null).show().setCanceledOnTouchOutside(true);
	}
	//显示提示对话框
	private void showDialog(final Context context, int title_res_id, int msg_res_id,DialogInterface.OnClickListener oKListener){
		new AlertDialog.Builder(context).setTitle(title_res_id).setMessage(msg_res_id).setPositiveButton("是", oKListener).setNegativeButton("否", null).show().setCanceledOnTouchOutside(true);
	}
	
	//显示提示对话框
	public void showDialogCustom(final Context context, int  msg_res_id, final View.OnClickListener oKListener) {
		// Passing -1 for both button ids keeps the labels defined in the layout, because the label
		// setters only run for ids above zero.
		showDialogCustom(context, msg_res_id, -1, -1, oKListener);
	}
	
	public void showDialogCustom(final Context context, int  msg_res_id, int ok_res_id,int cancel_res_id, final View.OnClickListener oKListener) {
		// The message is looked up through GG.main_app, so the application's resources are used
		// rather than the given context's.
		showDialogCustomByMsg(context, GG.main_app.getString(msg_res_id),ok_res_id,cancel_res_id, oKListener);
	}
	
	//显示提示对话框
		public void showDialogCustomByMsg(final Context context, int  msg_id, final View.OnClickListener oKListener) {
			// Defaults: no warning text, and the ok and cancel string resources as button labels.
			showDialogCustomByMsg(context, context.getString(msg_id),"",R.string.ok,R.string.cancel, oKListener);
		}
		public void showDialogCustomByMsg(final Context context, String msg_res, final View.OnClickListener oKListener) {
			showDialogCustomByMsg(context, msg_res,"",R.string.ok,R.string.cancel, oKListener);
		}
	
	public void showDialogCustomByMsg(final Context context, String msg_res,int ok_res_id,int cancel_res_id, final View.OnClickListener oKListener) {
		showDialogCustomByMsg(context, msg_res,"",ok_res_id,cancel_res_id, oKListener);
	}
	
	/**
	 * Central variant: a non-empty warn adds a second line of text, button ids above zero replace
	 * the default labels, and the dialog can be closed only through its two buttons.
	 */
	public void showDialogCustomByMsg(final Context context, String msg_res, String warn, int ok_res_id,int cancel_res_id, final View.OnClickListener oKListener) {

		final AlertDialog alertDialog = new AlertDialog.Builder(context).create(); // 创建对话框


		// 加载自定义的布局文件
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.alert_layout, null);

		// 关联布局文件中的控件
		final TextView notice = (TextView) v.findViewById(R.id.txt_notice_content);
		notice.setText(msg_res);
		

		// Deferred with post because getLineCount is only meaningful after layout; a message that
		// wraps to two lines becomes left-aligned, while a single line keeps the layout's gravity.
		notice.post(new Runnable() {

			public void run() {
				if(notice.getLineCount()> 1){
					notice.setGravity(Gravity.LEFT);
				}
			}
		});

		//warn不为空时显示
		if(warn!=null && warn.length()>0){
			// Reached only for a non-null, non-empty warn; otherwise the warning view keeps the
			// visibility set in the layout.
			TextView txt_warn_content = (TextView) v.findViewById(R.id.txt_warn_content);
			txt_warn_content.setVisibility(View.VISIBLE);

			txt_warn_content.setText(warn);
		}

		Button btn_ok = (Button) v.findViewById(R.id.btn_notice_ok);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_notice_cancel);

		// 绑定按钮监听事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// oKListener is called without a null check, so every caller must supply one; it
				// runs before the dialog is dismissed.
				oKListener.onClick(v);
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});
		if(ok_res_id>0){
			btn_ok.setText(ok_res_id);
		}
		if(cancel_res_id>0){
			btn_cancel.setText(cancel_res_id);
		}
		// Content is replaced after show because AlertDialog installs its own layout when first
		// shown, which would overwrite a view set earlier.
		alertDialog.show();
		// 将自定义的布局文件设置给对话框
		alertDialog.getWindow().setContentView(v);
		// Disables the Back key, so only the two buttons close this dialog.
		alertDialog.setCancelable(false);
		// 不能响应其他事件
		alertDialog.setCanceledOnTouchOutside(false);
	}

	//显示提示对话框
	public void showDialogCustom(final Context context, int  msg_res_id, final View.OnClickListener oKListener, final View.OnClickListener cancelListener) {


		showDialogCustomByMsg(context, GG.main_app.getString(msg_res_id),oKListener,cancelListener);
	}

	/**
	 * Buttons are labelled from btn_shi and btn_fou; unlike the central variant, setCancelable is
	 * not called, so Back closes the dialog without invoking cancelListener.
	 */
	public void showDialogCustomByMsg(final Context context, String msg_res, final View.OnClickListener oKListener, final View.OnClickListener cancelListener) {

		final AlertDialog alertDialog = new AlertDialog.Builder(context).create(); // 创建对话框


		// 加载自定义的布局文件
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.alert_layout, null);

		// 关联布局文件中的控件
		TextView notice = (TextView) v.findViewById(R.id.txt_notice_content);
		notice.setText(msg_res);


		Button btn_ok = (Button) v.findViewById(R.id.btn_notice_ok);
		btn_ok.setText(GG.main_app.getString(R.string.btn_shi));
		Button btn_cancel = (Button) v.findViewById(R.id.btn_notice_cancel);
		btn_cancel.setText(GG.main_app.getString(R.string.btn_fou));

		// 绑定按钮监听事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 隐藏对话框
				cancelListener.onClick(v);
				// cancelListener runs before the dismiss here, the reverse of the order in
				// showDialog.
				alertDialog.dismiss();


			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				oKListener.onClick(v);
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});


		alertDialog.show();

		// 将自定义的布局文件设置给对话框
		alertDialog.getWindow().setContentView(v);
		// 不能响应其他事件
		alertDialog.setCanceledOnTouchOutside(false);
	}

	//显示提示对话框
	public void showDialogCustomByOk(final Context context, int msg_res_id, final View.OnClickListener oKListener) {

		// Single-button notice: the cancel button is hidden with GONE and the OK button's margins
		// are zeroed; tapping outside closes the dialog without calling oKListener.
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create(); // 创建对话框


		// 加载自定义的布局文件
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.alert_layout, null);

		// 关联布局文件中的控件
		TextView notice = (TextView) v.findViewById(R.id.txt_notice_content);
		notice.setText(GG.main_app.getString(msg_res_id));

		Button btn_ok = (Button) v.findViewById(R.id.btn_notice_ok);
		// The cast requires the OK button's parent in alert_layout to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
		params.setMargins(0,0,0,0);
		btn_ok.setLayoutParams(params);

		Button btn_cancel = (Button) v.findViewById(R.id.btn_notice_cancel);
		btn_cancel.setVisibility(View.GONE);

		// 绑定按钮监听事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				oKListener.onClick(v);
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});


		alertDialog.show();

		// 将自定义的布局文件设置给对话框
		alertDialog.getWindow().setContentView(v);
		// 点击外部可关闭
		alertDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Full variant: title above zero shows the title view, grivity sets the message alignment, and
	 * the message gets a 20 dp top margin converted to pixels for the given context.
	 */
	public void showDialog(final Context context, int title,final int msg_res_id,int ok_res_id,int cancel_res_id,int grivity, final View.OnClickListener oKListener,final View.OnClickListener cancelListener) {

		final AlertDialog alertDialog = new AlertDialog.Builder(context).create(); // 创建对话框

		// 加载自定义的布局文件
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.alert_layout, null);

		// 关联布局文件中的控件
		TextView notice = (TextView) v.findViewById(R.id.txt_notice_content);
		notice.setText(msg_res_id);
		notice.setGravity(grivity);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) notice.getLayoutParams();
		params.setMargins(params.leftMargin,(int) Utils.convertDip2Pixels(context,20),params.rightMargin,params.bottomMargin);
		notice.setLayoutParams(params);

		if(title>0){
			TextView titleTv = (TextView) v.findViewById(R.id.title);
			titleTv.setVisibility(View.VISIBLE);
			titleTv.setText(title);
		}

		Button btn_ok = (Button) v.findViewById(R.id.btn_notice_ok);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_notice_cancel);

		// 绑定按钮监听事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 隐藏对话框
				alertDialog.dismiss();

				// Here the dialog is dismissed before cancelListener runs.
				cancelListener.onClick(v);

			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				oKListener.onClick(v);
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});
		if(ok_res_id>0){
			btn_ok.setText(ok_res_id);
		}
		if(cancel_res_id>0){
			btn_cancel.setText(cancel_res_id);
		}
		// 将自定义的布局文件设置给对话框
		alertDialog.show();
		alertDialog.getWindow().setContentView(v);
		// As in the central variant, Back and outside taps cannot close this dialog.
		alertDialog.setCancelable(false);
		// 不能响应其他事件
		alertDialog.setCanceledOnTouchOutside(false);
	}


	/**
	 * Long-text notice on alert_layout_ok: the message is always left-aligned, the only visible
	 * button is OK with black text, and outside taps are ignored while Back can still close it
	 * without calling oKListener.
	 */
	public void showDialogCustomByOkLongText(final Context context, int msg_res_id, final View.OnClickListener oKListener) {

		final AlertDialog alertDialog = new AlertDialog.Builder(context).create(); // 创建对话框


		// 加载自定义的布局文件
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.alert_layout_ok, null);

		// 关联布局文件中的控件
		TextView notice = (TextView) v.findViewById(R.id.txt_notice_content);
		notice.setText(GG.main_app.getString(msg_res_id));
		notice.setGravity(Gravity.LEFT);

		Button btn_ok = (Button) v.findViewById(R.id.btn_notice_ok);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
		params.setMargins(0,0,0,0);
		btn_ok.setLayoutParams(params);
		btn_ok.setTextColor(context.getResources().getColor(R.color.black));

		Button btn_cancel = (Button) v.findViewById(R.id.btn_notice_cancel);
		btn_cancel.setVisibility(View.GONE);

		// 绑定按钮监听事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				oKListener.onClick(v);
				// 隐藏对话框
				alertDialog.dismiss();

			}
		});

		// 将自定义的布局文件设置给对话框
		alertDialog.show();
		alertDialog.getWindow().setContentView(v);
		// 不能响应其他事件
		alertDialog.setCanceledOnTouchOutside(false);
	}


}
