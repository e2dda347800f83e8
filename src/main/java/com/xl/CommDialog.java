/*
 * A dialog with its own layout whose title, icon, message, two buttons and spinner can be set
 * before or after it is created. Each setter writes to the view once it exists. Before onCreate
 * the views are null, so the value is kept in a field, and onCreate applies it after hiding the
 * icon, buttons and progress bar by default. Button clicks go only to the given listener, which
 * receives BUTTON_POSITIVE or BUTTON_NEGATIVE and must dismiss the dialog itself.
 */
package com.xl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CommDialog extends AlertDialog implements DialogInterface {

	private final String LOG_TAG = "CommDialog";

	// 标题
	private ImageView titleIcon;
	private TextView titleTextView;
	// 内容
	private TextView messageView;
	// 按钮
	private Button button1;
	private Button button2;
	
	private ProgressBar progressbar;
	
	// 待设置的属性
	private Drawable titleDrawable;
	private CharSequence titleText;
	private CharSequence message;
	private CharSequence buttonText1;
	private CharSequence buttonText2;
	private DialogInterface.OnClickListener button1Listener;
	private DialogInterface.OnClickListener button2Listener;
	// 是否可以取消
	private boolean cancelable = true;
	/**
	 * Read only in onCreate, so it must be set before the dialog is first shown.
	 */
	private boolean progressable=false;//是否显示等待框

	public CommDialog(Context context) {
		super(context);
	}

	public CommDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.commdialog);
		// 获得资源
		titleIcon = (ImageView) findViewById(R.id.comm_dialog_title_icon);
		titleTextView = (TextView) findViewById(R.id.comm_dialog_title_text);
		messageView = (TextView) findViewById(R.id.comm_dialog_message);
		button1 = (Button) findViewById(R.id.comm_dialog_button1);
		button2 = (Button) findViewById(R.id.comm_dialog_button2);
		progressbar=(ProgressBar) findViewById(R.id.progressBar1);
		// 先设置为隐藏
		titleIcon.setVisibility(View.GONE);
		button1.setVisibility(View.GONE);
		button2.setVisibility(View.GONE);
		if(progressable) progressbar.setVisibility(View.VISIBLE);
		else progressbar.setVisibility(View.GONE);
		// 根据标志设置各种属性
		if (titleDrawable != null)
			setIcon(titleDrawable);
		if (titleText != null)
			titleTextView.setText(titleText);
		if (message != null)
			messageView.setText(message);
		if (buttonText1 != null) {
			setButton(buttonText1, button1Listener);
		}
		if (buttonText2 != null) {
			setButton2(buttonText2, button2Listener);
		}
		setCancelable(cancelable);
	}

	/**
	 * With a null listener the button is still shown, but no click handler is attached.
	 */
	public void setButton(CharSequence text, final OnClickListener listener) {
		if (button1 != null) {
			button1.setVisibility(View.VISIBLE);
			button1.setText(text);
			if (listener != null) {
				button1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onClick(CommDialog.this, DialogInterface.BUTTON_POSITIVE);
					}

				});
			}
		} else {
			buttonText1 = text;
			button1Listener = listener;
		}
	}

	public void setButton2(CharSequence text, final OnClickListener listener) {
		if (button2 != null) {
			button2.setVisibility(View.VISIBLE);
			button2.setText(text);
			if (listener != null) {
				button2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onClick(CommDialog.this, DialogInterface.BUTTON_NEGATIVE);
					}

				});
			}
		} else {
			buttonText2 = text;
			button2Listener = listener;
		}
	}

	public void setIcon(Drawable icon) {
		super.setIcon(icon);
		if (titleIcon != null) {
			titleIcon.setVisibility(View.VISIBLE);
			titleIcon.setImageDrawable(icon);
		} else {
			titleDrawable = icon;
		}
	}

	/**
	 * Before onCreate the resource is turned into a drawable at once, and onCreate later applies
	 * it through setIcon(Drawable).
	 */
	public void setIcon(int resId) {
		super.setIcon(resId);
		if (titleIcon != null) {
			titleIcon.setVisibility(View.VISIBLE);
			titleIcon.setImageResource(resId);
		} else {
			titleDrawable = getContext().getResources().getDrawable(resId);
		}
	}

	public void setMessage(CharSequence message) {
		super.setMessage(message);
		if (messageView != null) {
			messageView.setText(message);
		} else {
			this.message = message;
		}
	}

	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (titleTextView != null) {
			titleTextView.setText(title);
		} else {
			titleText = title;
		}
	}

	/**
	 * The flag is also kept in a field so onCreate can apply it again after setContentView.
	 */
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		cancelable = flag;
	}

	public void setTitle(int titleId) {
		super.setTitle(titleId);
		if (titleTextView != null) {
			titleTextView.setText(titleId);
		} else {
			titleText = getContext().getResources().getString(titleId);
		}
	}
	/**
	 * Usable only after onCreate, since progressbar is null before that.
	 */
	public void setProgressVisible(){
		progressbar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Affects the spinner only when called before onCreate; after that, setProgressVisible shows
	 * it.
	 */
	public void setProgressable(boolean b){
		progressable=b;
	}
}
