/*
 * Collects a short feedback text, sends it to the feedback endpoint and reports the server's
 * verdict in a dialog. The submit click handler checks the length, opens a cancelable progress
 * dialog and starts a SubmitFeedbackTask carrying the text as "des". The task's progress callback
 * dismisses that dialog and hands the response to parseSubmitRet, which picks the success or
 * failure dialog. The progressdialog and m_SubmitTask fields are shared between the click handler,
 * the cancel listener and the task callback, so the dialog must be shown before the task starts.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Feedback extends Activity
{
	private final String TAG = "Feedback";

	static final int MAX_CONTENT_LEN = 200;  // 文本框可以写多字符。

	EditText m_evfeedbackcontent = null;
	Button m_btnsubmit = null;
	SubmitFeedbackTask m_SubmitTask = null;
	private ProgressDialog progressdialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);

		m_evfeedbackcontent = ((EditText) findViewById(R.id.content));
		// The length filter stops typing at MAX_CONTENT_LEN characters, so a submitted text is
		// never longer than 200.
		m_evfeedbackcontent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_CONTENT_LEN) });

		m_btnsubmit = (Button) findViewById(R.id.submit);
		m_btnsubmit.setOnClickListener(m_onClickSubmit);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// 提交反馈
	private class SubmitFeedbackTask extends HttpAsyncTask {
		SubmitFeedbackTask(Context context) {
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int progress) {
			// Only codes 100 and HTTP_NET_ERROR close the progress dialog. Any other value is ignored
			// and the dialog stays up.
			if (progress == 100) {
				progressdialog.dismiss();
				// The task reference is cleared before parsing, so a retry from the failure dialog
				// starts from an empty slot.
				m_SubmitTask = null;
				parseSubmitRet(data);
			} else if (progress == HTTP_NET_ERROR) {
				progressdialog.dismiss();
				Toast.makeText(getApplicationContext(), "网络不给力！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	View.OnClickListener m_onClickSubmit = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			String strContent = m_evfeedbackcontent.getText().toString();
			if (strContent.length() < 5) {	// 暂定别少于5个字
				Toast.makeText(getApplicationContext(), "字数不够，至少5个字哦！", Toast.LENGTH_SHORT).show();
			}
			else {
				CharSequence strDialogTitle = "正在提交";
				CharSequence strDialogBody = "正在提交";
				// Stored in the field so the task callback and the cancel listener can reach the
				// same dialog; it is created before the task is started.
				progressdialog = ProgressDialog.show(Feedback.this,
						strDialogTitle, strDialogBody);
				progressdialog.setCancelable(true);
				progressdialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface arg0) {
								Log.i(TAG, "progressdialog cancel");

								// Backing out of the progress dialog asks the running task to
								// stop.
								m_SubmitTask.cancel(true);
							}
						});

				// A new task is built for every submission, holding the text as it stands at click
				// time.
				m_SubmitTask = new SubmitFeedbackTask(Feedback.this);
				m_SubmitTask.addParam("des", strContent);
				m_SubmitTask
						.execute(HttpAsyncTask.XL_FEED_BACK);
			}
		}
	};

	/**
	 * Expects a JSON object with an int "ret": 0 shows success; any other value shows "retmsg" if
	 * present, else the default text. For {"ret":2} the failure dialog shows the default; for
	 * {"ret":2,"retmsg":"x"} it shows "x". A parse error is only logged and no dialog appears.
	 */
	void parseSubmitRet(byte[] data) {
		Log.i(TAG, "parseSubmitRet");
		try {
			JSONTokener jsonParser = new JSONTokener(new String(data));
			// A body that is not a JSON object fails the cast here and lands in the generic catch.
			JSONObject jobj = (JSONObject) jsonParser.nextValue();

			int ret = jobj.getInt("ret");
			if (ret == 0) {
				showSuccessDialog();
			} else {
				String retmsg = "服务器数据错";
				if (jobj.has("retmsg")) {
					retmsg = jobj.getString("retmsg");
				}
				showFailDialog(retmsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showSuccessDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提交成功").setMessage("提交成功，感谢您的支持！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity closes only after the user confirms the success message.
						finish();
					}
				})
				.create();
		alertDialog.show();
	}

	void showFailDialog(String tip) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提交失败").setMessage(tip)
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retry re-runs the submit handler, so the current text is read and
						// checked again and a new dialog and task are created.
						m_onClickSubmit.onClick(m_btnsubmit);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				}).create();
		alertDialog.show();
	}
}
