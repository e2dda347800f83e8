/*
 * Hosts four tab buttons and a container that embeds the window of a child activity for the
 * selected tab. m_shoper_tabes ties each tab to its button, a type code and a display type. A
 * click is matched to a tab by view id, and switchActivity clears the container, starts
 * MainSubPage1 with that tab's code under "type" through the local activity manager, and adds its
 * decor view. setButtonBG highlights just the selected tab, and the first tab is shown on
 * creation.
 */
package com.xl;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MainPage extends ActivityGroup {
	private LinearLayout container;
	/**
	 * Display type shared by all four tabs; switchActivity builds an intent only for tabs with
	 * this value.
	 */
	public final int DISPLAY_GRID = 1;

	private ShoperType[] m_shoper_tabes = new ShoperType[] {
			new ShoperType(3, DISPLAY_GRID, "人气  "),
			new ShoperType(6, DISPLAY_GRID, "情感  "),
			new ShoperType(8, DISPLAY_GRID, "找乐  "),
			new ShoperType(7, DISPLAY_GRID, "八卦  ")};
	class ShoperType {
		ShoperType(int c, int d, String s) {
			this.code = c;
			this.str = s;
			this.dispType = d;
		}

		/**
		 * Filled in onCreate after setContentView, so tabClickListener and setButtonBG rely on
		 * onCreate having run first.
		 */
		ImageView button;
		int code;
		String str;
		int dispType;
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < m_shoper_tabes.length; i++) {
				// Every tab is checked, matching on resource id rather than view identity.
				if (m_shoper_tabes[i].button.getId() == v.getId())
					switchActivity(i);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);
		m_shoper_tabes[0].button = (ImageView) this
				.findViewById(R.id.main_page_button1);
		m_shoper_tabes[1].button = (ImageView) this
				.findViewById(R.id.main_page_button2);
		m_shoper_tabes[2].button = (ImageView) this
				.findViewById(R.id.main_page_button3);
		m_shoper_tabes[3].button = (ImageView) this
				.findViewById(R.id.main_page_button4);
		container = (LinearLayout) findViewById(R.id.container);
		// 初始化界面
		for (int i = 0; i < m_shoper_tabes.length; i++) {
			m_shoper_tabes[i].button.setOnClickListener(tabClickListener);
		}
		// Example: shows tab 0, which passes type code 3, and highlights its button.
		switchActivity(0); // 初始化显示第一个标签
	}

	private void switchActivity(int id) {
		container.removeAllViews();
		Intent intent = null;
		Bundle bundle = new Bundle();

		if (id < m_shoper_tabes.length)

		{
			if (m_shoper_tabes[id].dispType == DISPLAY_GRID) {
				intent = new Intent(this, MainSubPage1.class);
				bundle.putInt("type", m_shoper_tabes[id].code);
			}
		}
		setButtonBG(id);
		intent.putExtras(bundle);
		// The key "subActivity" plus the tab index gives each tab its own entry in the local
		// activity manager, e.g. tab 2 uses "subActivity2".
		Window subActivity = getLocalActivityManager().startActivity(
				"subActivity" + id, intent);
		container.addView(subActivity.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

	}

	/**
	 * Sets the focus background on index fcsid and clears the background of every other tab.
	 */
	void setButtonBG(int fcsid) {
		for (int i = 0; i < m_shoper_tabes.length; i++) {
			if (fcsid == i)
				m_shoper_tabes[i].button
						.setBackgroundResource(R.drawable.main_tab_bg_fcs);
			else
				m_shoper_tabes[i].button.setBackgroundDrawable(null);
		}
	}

}
