/*
 * Shows the current user's profile (nick, sex, age, phone, chat time) and lets the user edit the
 * three profile rows and save them to the server. onCreate binds each row in m_items and starts a
 * DownInfoTask, whose finished reply goes to parseInfoData to fill the rows and seed the static
 * and local copies. Clicking a row opens a list or text dialog that marks the row edited and
 * relabels the main button as save. Pressing that button submits the edited rows through
 * SubmitInfoTask when ViewShopInfo.hasItemChanged reports a change, and otherwise opens
 * OpenShopTipActivity. Dialogs, the progress dialog and the open-shop intent all use getParent()
 * as their context.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ViewUserInfo extends Activity implements View.OnClickListener {

	/**
	 * Static, so shared by every instance; set from the downloaded profile and again only after
	 * the server accepts a save.
	 */
	public static String name = "";
	public static int sex = 0;
	public static int age = 0;

	private final String LOG_TAG = "ViewUserInfo";
	/**
	 * Values being submitted; onClickSave fills them and SubmitInfoTask copies them into the
	 * static fields only when the reply's ret is 0.
	 */
	private String name_local = "";
	private int sex_local = 0;
	private int age_local = 0;

	ShopListItem m_ShopListItem = null;
	
	TextView tv_tel = null, tv_chattime = null;
	Button m_openshop = null;

	SubmitInfoTask submitTask = null;
	DownInfoTask downInfoTask = null;

	ProgressDialog submittingdialog = null;

	// chooseoredit: 1 = text input, 0 = choose from list
	InfoItem m_items[] = {
			new InfoItem("nick", "昵称:",
					R.id.nick, 1, "输入昵称",
					-1, 0, 10),			
			new InfoItem("sex", "性别:",
					R.id.sex, 0, "请选择性别",
					-1, R.array.sexs, 0),
			new InfoItem("age", "年龄:",
					R.id.age, 0, "请选择年龄",
					-1, R.array.ages, 0) };
	
	XlMsgReceiver receiver = null;
	ImageButton favrite = null;
	View.OnClickListener onClickFavrite = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ViewUserInfo.this, FavoriteActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewuserinfo);
		// 获得传递过来的数据
		m_ShopListItem = (ShopListItem) getIntent().getSerializableExtra(
				"info");

		tv_tel = (TextView) findViewById(R.id.tel);
		tv_chattime = (TextView) findViewById(R.id.chattime);
		m_openshop = (Button) findViewById(R.id.openshop);

		// The code expects each row id to resolve to a LinearLayout with tag and content children;
		// the value reads 保密 until the download fills it in.
		for (int i = 0; i < m_items.length; i++) {
			m_items[i].layout = findViewById(m_items[i].id);
			m_items[i].layout.setOnClickListener(this);

			TextView tag = (TextView) ((LinearLayout) m_items[i].layout)
					.findViewById(R.id.tag);
			TextView value = (TextView) ((LinearLayout) m_items[i].layout)
					.findViewById(R.id.content);

			tag.setText(m_items[i].tag);
			value.setText("保密");
		}

		tv_tel.setOnClickListener(this);
		tv_chattime.setOnClickListener(this);
		m_openshop.setOnClickListener(this);

		// 做下载动作了
		downInfoTask = new DownInfoTask(this);
		// The profile is requested for the uid given by MyAppAplication.getName().
		downInfoTask.addParam("uid", MyAppAplication.getName());
		downInfoTask.execute(new String[] { HttpAsyncTask.XL_GET_INFO_URL });

		receiver = new XlMsgReceiver(this, (TextView) findViewById(R.id.msg_box_txt), findViewById(R.id.msg_box_layout));
		favrite = (ImageButton) findViewById(R.id.add_favrite);
		favrite.setOnClickListener(onClickFavrite);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset keep a second onDestroy call from unregistering the same
		// receiver again.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	void onItemEdit() {
		// The main button keeps this save label until a save succeeds, when SubmitInfoTask
		// restores 我要开店.
		m_openshop.setText("保存");
	}

	void showListDialog(int arrayid, String title, InfoItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());

		Resources res = getResources();
		final CharSequence[] items = res.getStringArray(arrayid);
		final InfoItem clickedItem = item;

		// Set the dialog title
		builder.setTitle(title);

		// The current chooseIndex is preselected; tapping that same entry only dismisses the
		// dialog, while a different entry writes its string into the row and marks it edited.
		builder.setSingleChoiceItems(items, item.chooseIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						if (clickedItem.chooseIndex != position) {
							String str = "" + String.valueOf(items[position]);
							ViewShopInfo.setItemValue(clickedItem.id, str, m_items);
							onItemEdit();

							clickedItem.chooseIndex = position;
							clickedItem.edited = true;
						}

						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	void showInputDialog(final String def, String title, InfoItem item) {
		final EditText et = new EditText(getParent());
		final InfoItem clickedItem = item;

		et.setText(def);
		et.setSingleLine();
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				item.max_length) });

		// 输入框
		new AlertDialog.Builder(getParent()).setTitle(title).setView(et)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String str = et.getText().toString();
						// Pressing OK with unchanged text leaves the row unedited, so it won't be
						// submitted.
						if (!str.equals(def)) {
							clickedItem.edited = true;
							ViewShopInfo.setItemValue(clickedItem.id, str, m_items);
							onItemEdit();
						}
					}
				}).setNegativeButton("取消", null).show();
	}
	
	void onClickSave() {
		CharSequence strDialogTitle = "提交个人资料!";
		CharSequence strDialogBody = "正在将资料保存到服务器!";
		
		submitTask = new SubmitInfoTask(getParent());

		// Only edited rows are sent. Sex sends chooseIndex + 1, so index 1 sends "2"; age sends
		// chooseIndex + 18, so index 7 sends "25"; an unchosen index of -1 sends 0 for both. Any
		// other row sends its current text.
		for (int i = 0; i < m_items.length; i++) {
			if (m_items[i].edited) {
				if (m_items[i].id == R.id.sex) {
					sex_local = (m_items[i].chooseIndex == -1) ? 0
							: m_items[i].chooseIndex + 1;
					submitTask.addParam(m_items[i].nodename, "" + sex_local);
				} else if (m_items[i].id == R.id.age) {
					age_local = (m_items[i].chooseIndex == -1) ? 0
							: m_items[i].chooseIndex + 18;
					submitTask.addParam(m_items[i].nodename, "" + age_local);
				} else {
					name_local = ViewShopInfo.getItemValue(
							m_items[i].id, m_items);
					submitTask.addParam(m_items[i].nodename,
							name_local);
				}
			}
		}

		// The request starts before the progress dialog appears, and cancelling that dialog
		// cancels the task.
		submitTask
				.execute(new String[] { HttpAsyncTask.XL_SAVE_INFO_URL });

		submittingdialog = ProgressDialog.show(getParent(), strDialogTitle,
				strDialogBody);
		submittingdialog.setCancelable(true);
		submittingdialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						submitTask.cancel(true);

						Log.i(LOG_TAG, "submit info cancel");
					}
				});
	}
	
	@Override
	public void onClick(View v) {
		// The button either saves pending edits or, with none, leads to the open-shop screen.
		if (m_openshop == v) {
			// 提交
			if (ViewShopInfo.hasItemChanged(m_items))
				onClickSave();
			else // 切换到开店的界面里面了...
			{ 
				Intent intent = new Intent(this,
						OpenShopTipActivity.class);
				getParent().startActivity(intent);
			}
		} else {
			// Clicks on a view whose id matches no row in m_items are ignored.
			InfoItem item = ViewShopInfo.getInfoItem(v.getId(), m_items);
			if (null != item) {
				if (item.chooseoredit == 0) {
					showListDialog(item.choosearrayid, item.chooseTitle, item);
				} else {
					showInputDialog(
							ViewShopInfo.getItemValue(v.getId(),
									m_items), item.chooseTitle, item);
				}
			}
		}
	}

	void parseInfoData(byte[] data) {
		try {
			JSONObject jobj = (JSONObject) new JSONTokener(
					new String(data)).nextValue();
			Resources res = getResources();

			// Only ret 0 updates the screen; any other value leaves every field as it was.
			int getinforet = jobj.getInt("ret");

			Log.i(LOG_TAG, "getinforet=" + getinforet);

			if (getinforet == 0) { // 执行成功
				final String[] sexs = res.getStringArray(R.array.sexs);
				res.getStringArray(R.array.incomes);
				res.getStringArray(R.array.educations);
				res.getStringArray(R.array.emotions);

				int sex_curr = ShopInfo.getIntFromJson(jobj, "sex", 0);
				int ans_time = ShopInfo.getIntFromJson(jobj, "ans_time", 0);
				int call_time = ShopInfo.getIntFromJson(jobj, "call_time", 0);
				// The label treats the sum as minutes: 135 shows as 2小时15分.
				int chat_time = ans_time + call_time;
				String nick = jobj.getString("nick");
				int age_curr = ShopInfo.getIntFromJson(jobj, "age", 0);

				String strsex;
				// Sex is 1-based into the sexs array; 0 or any value past the array's end shows
				// 保密.
				if (sex_curr >= 1 && sex_curr <= sexs.length) {
					strsex = sexs[sex_curr - 1];
				} else {
					strsex = "保密";
				}

				String strage;
				if (age_curr >0)
					strage = "" + age_curr;
				else
					strage = "保密";
								
				tv_tel.setText("手机号:"
						+ (jobj.getString("tel") == null ? "" : jobj
								.getString("tel")));
				
				tv_chattime.setText("聊天时长:" + chat_time / 60 + "小时"
						+ chat_time % 60 + "分");

				// 保存下老的数据
				ViewShopInfo.setItemValue(R.id.nick, nick, m_items);

				ViewShopInfo.setItemValue(R.id.age, strage, m_items);
				ViewShopInfo.setItemValue(R.id.sex, strsex, m_items);

				// The static fields and the local copies both start from the server's values, so a
				// save that leaves a row unedited still writes back its downloaded value.
				name = nick;
				sex = sex_curr;
				age = age_curr;

				name_local = name;
				sex_local = sex;
				age_local = age;
				
				// These indices mirror the encoding in onClickSave: sex 2 gives index 1, sex 0
				// gives -1; age 25 gives index 7, and any age up to 18 gives -1.
				ViewShopInfo.setItemChooseIndex(R.id.sex, sex_curr - 1, m_items);
				ViewShopInfo.setItemChooseIndex(R.id.age, (age > 18) ? age - 18
						: -1, m_items);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class DownInfoTask extends HttpAsyncTask {
		DownInfoTask(Context context) {
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int state) {
			// 100 = download finished
			if (state == 100) {
				// Only the finished state is parsed; parse errors are caught and printed inside
				// parseInfoData, leaving the placeholders.
				parseInfoData(data);
			}
		}
	}

	/** Null when a save's reply has ret 0; else the server's retmsg, or a failure when the reply can't be read. */
	static String saveRefusal(byte[] data) {
		try {
			JSONObject jobj = (JSONObject) new JSONTokener(new String(data)).nextValue();
			// A non-zero ret without a retmsg field throws JSONException, so the caller receives
			// the generic failure text instead.
			return (jobj.getInt("ret") == 0) ? null : jobj.getString("retmsg");
		} catch (Exception e) {
			e.printStackTrace();
			return "保存个人资料失败";
		}
	}

	class SubmitInfoTask extends HttpAsyncTask {
		SubmitInfoTask(Context context) {
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int state) {
			if (state == 100) {
				// Only ret 0 saves: otherwise the server's retmsg shows, and the rows stay edited
				// and the old values current.
				String retmsg = saveRefusal(data);
				if (retmsg != null) {
					submittingdialog.dismiss();
					Toast.makeText(getApplicationContext(), retmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				// Clearing the flags keeps these rows out of the next submission.
				for (int i = 0; i < m_items.length; i++) {
					m_items[i].edited = false;
				}

				submittingdialog.dismiss();

				// The local copies become the confirmed values only at this point, after the
				// server accepts the save.
				name = name_local;
				sex = sex_local;
				age = age_local;

				Toast toast = Toast.makeText(getApplicationContext(),
						"保存个人资料成功", Toast.LENGTH_SHORT);
				toast.show();

				m_openshop.setText("我要开店");
			}
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
		}
	}
}
