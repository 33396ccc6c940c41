/*
 * Lets code show a ProgressDialog with default, resource or literal text, and hide it again.
 */
package com.evmevia.wqzbsq.interfaces;

import android.app.ProgressDialog;

/**
 * 等待对话框控制
 */
public interface IDialogControl {
	public abstract void hideWaitDialog();

	public abstract ProgressDialog showWaitDialog();

	public abstract ProgressDialog showWaitDialog(int resid);

	public abstract ProgressDialog showWaitDialog(String text);
}
