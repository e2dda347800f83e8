/*
 * Robolectric tests of the message badges, the message and unread lists, and several other screens
 * (MainActivity, MainSubPage2, personalmainpage) against the shared server from Backend.server().
 * login() adds a user with the number it is given and logs the app in as that user. Each test uses
 * its own numbers, since the server object is reused. Polls and loads are awaited with
 * Backend.waitFor or waitSeconds. Long presses and confirm dialogs are driven by hand, and started
 * activities are built from the intents that shadowOf reports.
 */
package com.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.xl.stub.XlServer;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/**
	 * The password is made from the number. Unlike BrowseJobsTest's login, this one leaves
	 * MainSubPage1.DOWN_PIC_URL as it is.
	 */
	private static XlServer.User login(String pno, String nick) throws Exception {
		XlServer.User u = Backend.server().addUser(pno, "pw" + pno, nick);
		MyAppAplication.SetName(u.uid, false);
		MyAppAplication.setsessionsid(Backend.server().newSession(u.uid), false);
		MyAppAplication.setuser_type(MyAppAplication.NORMAL_USER, false);
		return u;
	}

	/**
	 * Runs only tasks already due on the main looper, without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Like Backend.waitFor, for the message thread's 12 s between polls. */
	private static void waitSeconds(String what, int seconds, BooleanSupplier done) throws InterruptedException {
		// The limit is in real time. With 30 seconds the loop sleeps 50 ms and idles until the
		// condition holds or 30 s have passed, which spans more than two 12 s polls.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(what, done.getAsBoolean());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shown row of a message list whose last message is content, or null. */
	private static View row(AbsListView list, String content) {
		// idle first so pending adapter updates are laid out. Only shown children are searched, so
		// an off-screen row also gives null.
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (content.equals(text(list.getChildAt(i), R.id.content))) return list.getChildAt(i);
		}
		return null;
	}

	private static void confirmDelete(String question) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(confirm).getMessage().toString());
		// The positive button confirms the delete, and idle lets the list update.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A finger held on a list's row past the long-press time, then lifted. */
	private static void longPress(ListView list, View row) {
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding past the tap and long-press timeouts, plus 100 ms, lets the long press fire
		// before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static TabHost clickTab(TabHost host, int i) {
		// Clicking the tab view switches the host's current tab, and idle lets the child activity
		// start.
		host.getTabWidget().getChildTabViewAt(i).performClick();
		idle();
		return host;
	}

	@Test
	public void messagesRaiseTheBadgesAndAreListedTappedAndDeleted() throws Exception {
		XlServer s = Backend.server();
		XlServer.User me = login("13900090001", "收信人");
		XlServer.User a = s.addUser("13900090002", "pw", "阿花");
		XlServer.User b = s.addUser("13900090003", "pw", "阿草");
		// msgCnt is a static counter, reset so the badges count only this test's messages.
		XlMsgReceiver.msgCnt = 0;
		s.sendMsg(a.uid, me.uid, "你好呀", "");
		s.sendMsg(b.uid, me.uid, "在吗", "");

		// The main screen polls at once; one's own profile (MyXl's first tab) shows the same badge.
		XlMainActivity main = Robolectric.buildActivity(XlMainActivity.class).setup().get();
		// Tab 1 is MyXl, whose own first tab is ViewUserInfo.
		clickTab(main.getTabHost(), 1);
		MyXl myxl = (MyXl) main.getLocalActivityManager().getCurrentActivity();
		Activity profile = myxl.getLocalActivityManager().getCurrentActivity();
		assertTrue(profile instanceof ViewUserInfo);
		TextView pop = (TextView) main.findViewById(R.id.msg_pop);
		TextView box = (TextView) profile.findViewById(R.id.msg_box_txt);
		// Both messages come in the first poll, so the main badge reads 2, and the profile's box
		// is then checked for the same.
		Backend.waitFor("both messages counted", () -> "2".equals(pop.getText().toString()));
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals("2", box.getText().toString());
		assertEquals(View.VISIBLE, box.getVisibility());

		// The next poll, 12 s later, fails; the one after it brings the next message once.
		s.answerOnce("recv_msg", "", false);	// an empty reply fails as the network would
		// answerOnce makes only the next recv_msg reply empty. That failed poll leaves the count
		// at 2, and the one after it adds this single new message, giving 3.
		s.sendMsg(a.uid, me.uid, "还在吗", "");
		waitSeconds("the next poll's message counted", 30, () -> "3".equals(pop.getText().toString()));
		assertEquals("3", box.getText().toString());

		// The badge hides on both screens and opens the conversations.
		pop.performClick();
		idle();
		assertEquals(View.GONE, pop.getVisibility());
		assertEquals(View.GONE, box.getVisibility());
		Intent toList = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(ViewMsgActivity.class.getName(), toList.getComponent().getClassName());
		ViewMsgActivity view = Robolectric.buildActivity(ViewMsgActivity.class, toList).setup().get();
		ListView list = (ListView) view.findViewById(R.id.list);
		View rowB = row(list, "在吗");
		assertNotNull(rowB);
		assertEquals("阿草", text(rowB, R.id.nick));
		// The time shows as hh:mm:ss, and the time text itself is the failure message.
		assertTrue(text(rowB, R.id.time), text(rowB, R.id.time).matches("\\d\\d:\\d\\d:\\d\\d"));

		// A long press deletes after the confirm; lifting the finger taps nothing.
		longPress(list, rowB);
		assertFalse(view.isFinishing());
		confirmDelete("真的要删除该消息吗？");
		assertNull(row(list, "在吗"));
		// The list stays visible, because the other conversation is left.
		assertEquals(View.VISIBLE, list.getVisibility());

		// A tap opens the sender's profile.
		View rowA = row(list, "你好呀");
		int pos = list.getPositionForView(rowA);
		// A tap opens ViewShopInfo for the sender and finishes the list.
		list.performItemClick(rowA, pos, list.getItemIdAtPosition(pos));
		Intent toProfile = shadowOf(view).getNextStartedActivity();
		assertTrue(view.isFinishing());
		ViewShopInfo shop = Robolectric.buildActivity(ViewShopInfo.class, toProfile).setup().get();
		Backend.waitFor("the sender's profile", () -> "阿花".equals(text(shop.getWindow().getDecorView(), R.id.nick_title)));

		// The unread list shows the same conversations with their counts and deletes the same way.
		UnReadMsgListActivity unread = Robolectric.buildActivity(UnReadMsgListActivity.class).setup().get();
		ListView ulist = (ListView) unread.findViewById(R.id.list);
		View urow = row(ulist, "你好呀");
		assertEquals("阿花", text(urow, R.id.nick));
		ImageView cnt = (ImageView) urow.findViewById(R.id.unreadmsgcnt);
		// This row's count image is the num1 drawable.
		assertEquals(R.drawable.num1, shadowOf(cnt.getDrawable()).getCreatedFromResId());
		assertNull(row(ulist, "在吗"));
		longPress(ulist, urow);
		assertFalse(unread.isFinishing());
		confirmDelete("真的要删除该记录吗？");
		assertNull(row(ulist, "你好呀"));
		// The rebuilt list keeps its own rows (the favourites' rows have a comment line).
		assertNull(row(ulist, "还在吗").findViewById(R.id.comments));
	}

	@Test
	public void mainActivityHandsItsShopToViewInfoAndCall() throws Exception {
		login("13900090011", "测试员");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The recharge and main-page buttons are checked only by the class name of the activity
		// they start.
		m.findViewById(R.id.rechargebtn).performClick();
		assertEquals(ReChargeActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		m.findViewById(R.id.viewmainpage).performClick();
		assertEquals(XlMainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		m.findViewById(R.id.viewinfobtn).performClick();
		ViewShopInfo info = Robolectric.buildActivity(ViewShopInfo.class, shadowOf(m).getNextStartedActivity())
				.setup().get();
		// The shop that MainActivity hands on opens a profile that reaches resumed.
		assertTrue(info.isResumed());

		// The call asks the server for its fixed callee, whom this server doesn't have.
		m.findViewById(R.id.telcallbtn).performClick();
		TelCall call = Robolectric.buildActivity(TelCall.class, shadowOf(m).getNextStartedActivity()).setup().get();
		View screen = call.getWindow().getDecorView();
		Backend.waitFor("the call refused", () -> "呼叫失败".equals(text(screen, R.id.calltxt1)));
		assertEquals("用户不存在", text(screen, R.id.calltxt2));
		// The failure widget, with its retry and back buttons, is shown.
		assertEquals(View.VISIBLE, call.findViewById(R.id.calltimeoutwidget).getVisibility());
	}

	@Test
	public void mainSubPage2ListsTheShopsOfItsType() throws Exception {
		login("13900090021", "看客");
		XlServer.User shop = Backend.server().addUser("13900090022", "pw", "情感店");
		shop.utype = "2";
		shop.mtkType = 6;
		shop.age = 25;
		XlServer.User other = Backend.server().addUser("13900090023", "pw", "找乐店");
		other.utype = "2";
		other.mtkType = 8;
		// The category comes from the "type" extra, here 6, so only type-6 shops should be listed.
		MainSubPage2 page = Robolectric.buildActivity(MainSubPage2.class,
				new Intent(Intent.ACTION_MAIN).putExtra("type", 6)).setup().get();
		GridView grid = ((PullToRefreshGridView) page.findViewById(R.id.gridview123)).getRefreshableView();
		Backend.waitFor("the type's shops listed", () -> gridShows(grid, "情感店 25岁"));
		// The type-8 shop must not be in the grid, checked by the text its cell would show.
		assertFalse(gridShows(grid, "找乐店 0岁"));
	}

	private static boolean gridShows(GridView grid, String text) {
		// Only laid-out children are checked, so this looks at what is on screen.
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (text.equals(text(grid.getChildAt(i), R.id.main_page_item_text))) return true;
		}
		return false;
	}

	@Test
	public void personalMainPageSwitchesBetweenItsTabs() throws Exception {
		login("13900090031", "主页人");
		personalmainpage p = Robolectric.buildActivity(personalmainpage.class).setup().get();
		// personalmainpage opens on MainPage, which itself shows MainSubPage1.
		assertTrue(p.getLocalActivityManager().getCurrentActivity() instanceof MainPage);
		MainPage first = (MainPage) p.getLocalActivityManager().getCurrentActivity();
		assertTrue(first.getLocalActivityManager().getCurrentActivity() instanceof MainSubPage1);

		clickTab(p.getTabHost(), 1);
		xiangliaopageActivity page = (xiangliaopageActivity) p.getLocalActivityManager().getCurrentActivity();
		assertTrue(page.getLocalActivityManager().getCurrentActivity() instanceof highqulitypeople);
		// xiangliaopageActivity has its own mytabhost, whose tab 1 switches from highqulitypeople
		// to Xiangliaoangle.
		clickTab((TabHost) page.findViewById(R.id.mytabhost), 1);
		assertTrue(page.getLocalActivityManager().getCurrentActivity() instanceof Xiangliaoangle);

		clickTab(p.getTabHost(), 2);
		// Tab 2 of the outer host is MoreinfortionActivity.
		assertTrue(p.getLocalActivityManager().getCurrentActivity() instanceof MoreinfortionActivity);
	}
}
