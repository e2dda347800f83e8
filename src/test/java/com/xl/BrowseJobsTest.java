/*
 * Robolectric tests that drive the app's browse screens against the shared server from
 * Backend.server(): the main tab host and its message badge, the category grids with paging and
 * pull to refresh, a shop profile with its downloads, voice and links, the favourites list, and
 * the call screen. Each test first logs the app in as a new user with login(), then seeds shop
 * users with shop() and files with putFile before building any activity. Background work is
 * awaited with Backend.waitFor, which sleeps in real time, or with idle(), which moves the main
 * looper's clock. Activities that a click starts are taken from the application's started-activity
 * queue by nextStarted() and built by hand. The server object is created once and reused, so users
 * from earlier tests can show up in lists, and expected lists are read with served() rather than
 * counted from this test alone.
 */
package com.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.xl.stub.XlServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	/**
	 * Bytes put on the server under each head and photo name, so those downloads write real files
	 * that the image views then load.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==");
	/**
	 * Counter behind pno(). It is static so every user added in this class, across all tests, gets
	 * a different number.
	 */
	private static int sPno = 0;

	@Test
	public void mainScreenTabsBackAndMessages() throws Exception {
		XlServer s = Backend.server();
		XlServer.User me = login("主屏");
		// The message is sent before XlMainActivity is built, so it is already waiting when the
		// main screen's message thread makes its first poll.
		s.sendMsg(s.addUser(pno(), "pw", "来信人").uid, me.uid, "主屏你好", "");
		XlMainActivity main = Robolectric.buildActivity(XlMainActivity.class).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		// Tab 0 hosts MainPage, tab 1 MyXl and tab 2 MoreActivity. After each click assertTabIcons
		// checks that only the selected tab shows its second icon.
		assertEquals(3, tabs.getTabCount());
		assertTabIcons(tabs, 0);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MainPage);
		tabs.getChildTabViewAt(1).performClick();
		assertTabIcons(tabs, 1);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyXl);
		tabs.getChildTabViewAt(2).performClick();
		assertTabIcons(tabs, 2);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MoreActivity);

		// MessageThread fetches the message: it is stored and the badge shows.
		assertTrue(main.thread.isAlive());
		TextView pop = main.findViewById(R.id.msg_pop);
		// The badge is set from the message thread's reply, which arrives off the main looper, so
		// this waits instead of asserting at once.
		Backend.waitFor("message badge", () -> pop.getVisibility() == View.VISIBLE);
		// MessageDB is opened for me.uid, so this reads the store that the thread filled for this
		// login and checks that the last message was kept.
		MessageDB db = new MessageDB(main, me.uid);
		android.database.Cursor c = db.querylist();
		assertTrue(c.moveToFirst());
		assertEquals("主屏你好", c.getString(c.getColumnIndex(MessageDB.DB_TAG_LASTMSG)));
		db.close();

		// Back asks first; 取消 stays, 确定 leaves.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key shows the exit question, and getLatestAlertDialog returns that dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出程序?", shadowOf(ask).getMessage().toString());
		// The negative button is 取消. idle lets any posted work run before checking that the
		// activity was not finished.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(main.isFinishing());
		// The positive button both finishes the activity and asks to kill the process, which
		// ShadowProcess records instead of ending the test run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void categoryListsPageRefreshShowHeadsAndOpenProfile() throws Exception {
		XlServer s = Backend.server();
		login("看列表");
		// Only the first 找乐 shop gets h6head1 as its head; all the others have an empty pic.
		s.putFile("h6head1", PNG);
		List<XlServer.User> mine = new ArrayList<XlServer.User>();
		// Thirty shops of type 8 make sure the 找乐 category has more than one page of 24.
		for (int i = 0; i < 30; i++) {
			mine.add(shop("找乐" + i, 8, i == 0 ? "h6head1" : ""));
		}
		shop("情感一号", 6, "");
		shop("八卦一号", 7, "");

		MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
		int[] buttons = { R.id.main_page_button1, R.id.main_page_button2, R.id.main_page_button3, R.id.main_page_button4 };
		// The category code for each button, in button order: button1 shows 3, button2 6, button3
		// 8 and button4 7.
		int[] codes = { 3, 6, 8, 7 };
		for (int t = 0; t < 4; t++) {
			page.findViewById(buttons[t]).performClick();
			// Every button shows a MainSubPage1 as MainPage's current child, so this cast fails if
			// a button hosts another class.
			MainSubPage1 sub = (MainSubPage1) page.getLocalActivityManager().getCurrentActivity();
			// served() asks the server directly, so the expected order also holds shops left by
			// earlier tests.
			List<String> served = served(codes[t]);
			GridView grid = ((PullToRefreshGridView) sub.findViewById(R.id.gridview123)).getRefreshableView();
			// The first load holds at most 24 cells. For example, 31 type-8 shops served give 24,
			// and 2 type-6 shops give 2.
			Backend.waitFor("tab " + codes[t], () -> grid.getAdapter().getCount() == Math.min(24, served.size()));
			assertEquals(served.subList(0, Math.min(24, served.size())), ids(grid));
		}
		// 找乐 again: the grid, pulled up at its end, loads the next pages, then says there are no more.
		page.findViewById(R.id.main_page_button3).performClick();
		MainSubPage1 sub = (MainSubPage1) page.getLocalActivityManager().getCurrentActivity();
		PullToRefreshGridView pull = sub.findViewById(R.id.gridview123);
		GridView grid = pull.getRefreshableView();
		List<String> served = served(8);
		// Drag positions are fractions of the pull view's laid-out height, so they fit whatever
		// size Robolectric gives it.
		float h = pull.getHeight();
		// Each pass expects one more page. With 55 ids served, want is 48 on the first pass and 55
		// on the second, and the loop then stops.
		for (int n = 24; n < served.size(); n += 24) {
			int want = Math.min(n + 24, served.size());
			// A drag from 80% up to 20% of the height pulls the grid past its end. It is repeated,
			// with 500 ms of looper time after each drag, until the count reaches want or 20 tries
			// pass.
			for (int k = 0; k < 20 && grid.getAdapter().getCount() < want; k++) {
				drag(pull, h * 0.8f, h * 0.2f);
				idle(500);
			}
			Backend.waitFor("page to " + want, () -> grid.getAdapter().getCount() == want);
		}
		// The whole grid equals everything served, in the same order, so no page was skipped or
		// loaded twice.
		assertEquals(served, ids(grid));
		// One more pull at the end brings no items. The loop stops as soon as any toast has been
		// shown.
		for (int n = 0; n < 20 && ShadowToast.getTextOfLatestToast() == null; n++) {
			drag(pull, h * 0.8f, h * 0.2f);
			idle(500);
		}
		assertEquals("嘎，没有更多鸟", ShadowToast.getTextOfLatestToast());
		assertEquals(served.size(), grid.getAdapter().getCount());

		// The head picture came from picpath/small and shows in its cell.
		int k = served.indexOf(mine.get(0).uid);
		// getHeadFn gives the local file that the head download writes, and waitFor polls until
		// that file exists.
		String head = ShopInfo.getHeadFn("h6head1");
		Backend.waitFor("head picture", () -> new File(head).exists());
		// pathOf reads the path the cell's bitmap was created from, so this checks that the cell
		// shows the downloaded file.
		assertEquals(head, pathOf(grid.getAdapter().getView(k, null, grid).findViewById(R.id.main_page_item_image)));

		// Pulled down at its top, the grid reloads the first page as the stand-in now has it.
		mine.get(0).nick = "刚改名";
		// The pull view's first child is used as the refresh header, which is hidden until the
		// view is pulled down.
		View header = pull.getChildAt(0);
		// The grid is dragged from 20% down to 80% at its top. Each try idles first so the earlier
		// scroll or load can settle, and it repeats until the header shows.
		for (int n = 0; n < 20 && header.getVisibility() != View.VISIBLE; n++) {
			idle(500);
			drag(pull, h * 0.2f, h * 0.8f);
		}
		assertEquals("正在刷新…", ((TextView) header.findViewById(R.id.pull_to_refresh_text)).getText().toString());
		// A refresh replaces the grid with just the first page, so the count falls back to 24 and
		// the header hides again.
		Backend.waitFor("refreshed", () -> grid.getAdapter().getCount() == 24 && header.getVisibility() == View.GONE);
		assertEquals(served.subList(0, 24), ids(grid));
		// The cell text is the nick, a space and the age with 岁; shop() set the age to 22.
		assertEquals("刚改名 22岁", text(grid.getAdapter().getView(k, null, grid), R.id.main_page_item_text));

		// A tap opens that user's profile.
		grid.performItemClick(grid.getAdapter().getView(k, null, grid), k, k);
		ViewShopInfo info = Robolectric.buildActivity(ViewShopInfo.class, nextStarted()).setup().get();
		assertEquals("刚改名", text(info, R.id.nick_title));
	}

	@Test
	public void listRefreshFailsOfflineThenPullsAgain() throws Exception {
		login("断网");
		shop("断网店", 7, "");
		MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
		page.findViewById(R.id.main_page_button4).performClick();
		MainSubPage1 sub = (MainSubPage1) page.getLocalActivityManager().getCurrentActivity();
		PullToRefreshGridView pull = sub.findViewById(R.id.gridview123);
		GridView grid = pull.getRefreshableView();
		Backend.waitFor("list", () -> grid.getAdapter().getCount() > 0);
		// Offline, a pull down fails: the error shows and the header goes away.
		ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored later. Setting null makes the app
		// see no active network.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		View header = pull.getChildAt(0);
		float h = pull.getHeight();
		for (int n = 0; n < 20 && header.getVisibility() != View.VISIBLE; n++) {
			idle(500);
			drag(pull, h * 0.2f, h * 0.8f);
		}
		// The failed pull hides the header and shows the no-network message in a dialog instead of
		// loading.
		Backend.waitFor("failed", () -> header.getVisibility() == View.GONE);
		assertEquals("亲，网络不给力哦...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Back online, the next pull reloads.
		shop("新开店", 7, "");
		shadowOf(cm).setActiveNetworkInfo(online);
		List<String> served = served(7);
		for (int n = 0; n < 20 && header.getVisibility() != View.VISIBLE; n++) {
			idle(500);
			drag(pull, h * 0.2f, h * 0.8f);
		}
		// Only the first page, at most 24 ids, is compared after the reload.
		Backend.waitFor("reloaded", () -> ids(grid).equals(served.subList(0, Math.min(24, served.size()))));
	}

	@Test
	public void profileFillsDownloadsPlaysAndLinks() throws Exception {
		XlServer s = Backend.server();
		login("看资料");
		XlServer.User x = shop("小红", 6, "h6xhead");
		x.age = 25; x.fee = 150; x.job = "画家"; x.interest = "旅行"; x.ht = 165;
		x.credit = 600; x.score = 3; x.scoreNum = 4; x.voc = "h6xvoc";
		// Two photo names: h6xpic1 gets a file below and h6xpic2 gets one only much later.
		x.pics.addAll(List.of("h6xpic1", "h6xpic2"));
		x.callSet = "{\"type\":2,\"set\":[8,22,8,22,8,22,8,22,8,22,9,18,9,18]}";
		s.putFile("h6xhead", PNG);
		s.putFile("h6xvoc", "#!AMR".getBytes(StandardCharsets.ISO_8859_1));
		s.putFile("h6xpic1", PNG);	// h6xpic2 comes to the stand-in later
		// Two calls to x, each from a new shop, make up the comment list checked later. The second
		// one has empty text.
		s.addCall(shop("评论甲", 6, "").uid, x.uid, "2020-01-02 10:00:00", 3, 1, "聊得很开心");
		s.addCall(shop("评论乙", 6, "").uid, x.uid, "2020-01-03 11:00:00", 2, 3, "");
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer shadow created from now on is collected, so the voice player can be
		// found and its state read.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The local file that the voice download writes is registered as 60000 ms of media with no
		// preparation delay, so the shadow player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainSubPage1.md5ToFileName("h6xvoc")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));

		// profileIntent opens the profile the way a list does, passing a ShopListItem under
		// "info".
		ViewShopInfo info = Robolectric.buildActivity(ViewShopInfo.class, profileIntent(x.uid, "小红", "h6xhead")).setup().get();
		View refresh = info.findViewById(R.id.refresh);
		// The refresh button shows once the profile load has finished.
		Backend.waitFor("profile", () -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("小红", text(info, R.id.nick_title));
		assertEquals("25岁", text(info, R.id.head_age));
		assertEquals("想聊号:" + x.uid, text(info, R.id.xlnum));
		// A fee of 150 shows as 1.5 per minute, the fee divided by 100.
		assertEquals("收费标准:1.5银币/分钟", text(info, R.id.charge));
		// scoreNum 4 with score 3 gives 3/4, shown as 75%.
		assertEquals("好评率:75%", text(info, R.id.head_comments));
		assertEquals("画家", text(info.findViewById(R.id.work), R.id.content));
		assertEquals("165cm", text(info.findViewById(R.id.height), R.id.content));

		// Head, voice and the first photo download in turn; the voice plays by itself, a tap stops it.
		ImageView play = info.findViewById(R.id.play_voice);
		// Exactly one player exists and it has started without any tap, after the voice download.
		Backend.waitFor("voice plays", () -> players.size() == 1
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(R.drawable.playing, shadowOf(play.getDrawable()).getCreatedFromResId());
		ImageView head = info.findViewById(R.id.head_image);
		assertEquals(ShopInfo.getHeadFn("h6xhead"), pathOf(head));
		// A tap on the playing voice ends the player and puts back the play icon.
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		// getBigPicFn gives the local file that a photo name's big picture is written to.
		String big1 = info.m_shopinfo.getBigPicFn("h6xpic1");
		Backend.waitFor("first photo", () -> new File(big1).exists());
		Gallery album = info.findViewById(R.id.pic_list);
		assertEquals(big1, pathOf(album.getAdapter().getView(0, null, album)));

		// Left on the second photo (not fetched), the album switches by itself to one it has.
		album.setSelection(1);
		idle(10);
		assertEquals(1, album.getSelectedItemPosition());
		// After 3000 ms of looper time the album has moved back by itself to position 0, whose
		// photo was fetched.
		idle(3000);
		assertEquals(0, album.getSelectedItemPosition());

		// Refresh reloads from the stand-in.
		x.nick = "小红红";
		refresh.performClick();
		// While reloading, the refresh button is hidden and the progress view is shown.
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.progress).getVisibility());
		Backend.waitFor("reloaded", () -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("小红红", text(info, R.id.nick_title));

		// A photo tap opens ViewPhoto, which fetches the big picture the profile lacked.
		s.putFile("h6xpic2", PNG);
		// Position 1 is passed explicitly; the view passed is whichever one the album has
		// selected.
		album.performItemClick(album.getSelectedView(), 1, 1);
		ViewPhoto photo = Robolectric.buildActivity(ViewPhoto.class, nextStarted()).setup().get();
		String big2 = info.m_shopinfo.getBigPicFn("h6xpic2");
		Backend.waitFor("second photo", () -> new File(big2).exists());
		Gallery photos = photo.findViewById(R.id.gallery);
		assertEquals(big2, pathOf(photos.getAdapter().getView(1, null, photos)));

		// The favourite button adds and removes.
		ImageButton fav = info.findViewById(R.id.add_favrite);
		// The first tap adds x and swaps the button to the delete drawable. The second tap below
		// reverses both.
		fav.performClick();
		assertEquals("己添加到收藏夹!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_del_favrite, shadowOf(fav.getBackground()).getCreatedFromResId());
		// A new MyFavorite on the same context reads the stored state, so this checks that x was
		// saved, not only that the button changed.
		assertTrue(new MyFavorite(info).exist(x.uid));
		fav.performClick();
		assertEquals("己取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_add_favrite, shadowOf(fav.getBackground()).getCreatedFromResId());
		assertFalse(new MyFavorite(info).exist(x.uid));

		// Comments: qry_income for this user, newest first; an empty comment gets the "lazy" text.
		info.findViewById(R.id.head_comments).performClick();
		CommentRecordActivity comments = Robolectric.buildActivity(CommentRecordActivity.class, nextStarted()).setup().get();
		ListView list = comments.findViewById(R.id.main_list);
		Backend.waitFor("comments", () -> list.getAdapter() != null);
		// Both calls to x are listed, and row 0 is the one from 评论乙.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("评论乙", text(row, R.id.nick));
		// 评论乙's empty text is replaced by the lazy message, and its rating shows as 差.
		assertEquals("这家伙很懒，啥子都木有说!", text(row, R.id.content));
		assertEquals("[评价:差]", text(row, R.id.comment));
		assertEquals("聊得很开心", text(list.getAdapter().getView(1, null, list), R.id.content));

		// Grade and status.
		info.findViewById(R.id.grad_text).performClick();
		GradsActivity grads = Robolectric.buildActivity(GradsActivity.class, nextStarted()).setup().get();
		// The grade screen shows the credit of 600 set on x.
		assertEquals("店主信用等级:     600分", text(grads, R.id.mygrad));
		info.findViewById(R.id.status_title).performClick();
		WorkTimeSet times = Robolectric.buildActivity(WorkTimeSet.class, nextStarted()).setup().get();
		RadioButton weekly = times.findViewById(R.id.RadioButton3);
		// RadioButton3 is checked but disabled, and tv01 is disabled too, so a viewer sees x's
		// setting without being able to edit it.
		assertTrue(weekly.isChecked() && !weekly.isEnabled() && !times.findViewById(R.id.tv01).isEnabled());
		// tv01 and tv62 show the first and last numbers of callSet's set array, 8 and 18.
		assertEquals("8点 18点", text(times, R.id.tv01) + " " + text(times, R.id.tv62));
		assertEquals(View.GONE, times.findViewById(R.id.btn_ok).getVisibility());
	}

	@Test
	public void favouritesListOpenAndDelete() throws Exception {
		login("收藏者");
		XlServer.User f1 = shop("收藏一", 7, ""), f2 = shop("收藏二", 7, "");
		// Each profile is waited on until refresh shows, so each favourite tap comes after that
		// profile's load.
		for (XlServer.User f : new XlServer.User[] { f1, f2 }) {
			ViewShopInfo info = Robolectric.buildActivity(ViewShopInfo.class, profileIntent(f.uid, f.nick, "")).setup().get();
			Backend.waitFor("profile", () -> info.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
			info.findViewById(R.id.add_favrite).performClick();
		}

		// From one's own page (MyXl's first tab) to the favourites.
		MyXl myxl = Robolectric.buildActivity(MyXl.class).setup().get();
		// MyXl's current child is one's own profile, and its add_favrite button opens the
		// favourites list.
		myxl.getLocalActivityManager().getCurrentActivity().findViewById(R.id.add_favrite).performClick();
		// The intent is kept because it is used to build the list again twice below.
		Intent toFavorites = nextStarted();
		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class, toFavorites).setup().get();
		ListView list = fav.findViewById(R.id.list);
		idle(100);
		// Both favourites are listed, with f2, the one added last, on top.
		assertEquals(2, list.getCount());
		assertEquals("收藏二", text(list.getChildAt(0), R.id.nick));
		assertEquals("NO." + f1.uid, text(list.getChildAt(1), R.id.no));

		// A tap opens that profile.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ViewShopInfo opened = Robolectric.buildActivity(ViewShopInfo.class, nextStarted()).setup().get();
		Backend.waitFor("profile", () -> "收藏二".equals(text(opened, R.id.nick_title)));

		// A long press asks before deleting; 否 keeps the row, 是 deletes it.
		fav = Robolectric.buildActivity(FavoriteActivity.class, toFavorites).setup().get();
		ListView list2 = fav.findViewById(R.id.list);
		idle(100);
		// Position 1 is f1's row.
		longPress(list2, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("真的要删除该记录吗？", shadowOf(ask).getMessage().toString());
		assertFalse(fav.isFinishing());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		// The negative button, 否, keeps both rows.
		assertEquals(2, list2.getCount());
		longPress(list2, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// After the positive button, 是, only f2's row is left.
		assertEquals(1, list2.getCount());
		assertEquals("收藏二", text(list2.getChildAt(0), R.id.nick));

		// Another user of this phone has a list of their own.
		login("另一个人");
		FavoriteActivity other = Robolectric.buildActivity(FavoriteActivity.class, toFavorites).setup().get();
		assertEquals(View.GONE, other.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void callAcceptedThenRatedOnce() throws Exception {
		XlServer s = Backend.server();
		XlServer.User me = login("打电话");
		// The next test calls a shop with the same fee of 150 but without consume set and gets
		// 422; here consume is 5 and the call is accepted.
		me.consume = 5;
		XlServer.User x = shop("接电话", 8, "");
		x.fee = 150;
		ActivityController<ViewShopInfo> profile = Robolectric.buildActivity(ViewShopInfo.class, profileIntent(x.uid, x.nick, "")).setup();
		// call() taps call and returns TelCall's controller before it is created. The profile is
		// then paused and stopped as if TelCall covered it, which the later restart needs.
		ActivityController<TelCall> call = call(profile.get());
		profile.pause().stop();
		TelCall tel = call.setup().get();
		Backend.waitFor("accepted", () -> "呼叫成功".equals(text(tel, R.id.calltxt1)));
		assertEquals("系统正在为您接通，请留意来电并接听", text(tel, R.id.calltxt2));
		// The server's last recorded call must be this one, and its number must be the one TelCall
		// kept.
		XlServer.Call c = s.calls().get(s.calls().size() - 1);
		assertEquals(me.uid, c.caller);
		assertEquals(x.uid, c.callee);
		assertEquals(c.no, tel.getCallNo());

		// The phone rings, is answered and goes idle; back on TelCall it closes, and the profile asks for a rating once.
		call.pause().stop();
		phone(TelephonyManager.CALL_STATE_RINGING);
		phone(TelephonyManager.CALL_STATE_OFFHOOK);
		phone(TelephonyManager.CALL_STATE_IDLE);
		// Brought back after the idle state, TelCall finishes itself.
		call.restart();
		assertTrue(tel.isFinishing());
		call.pause().stop().destroy();
		profile.restart().resume();
		// Restarting the profile after the call shows the rating prompt.
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tel.getString(R.string.comment_tip), shadowOf(rate).getMessage().toString());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// Another pause and resume shows no new dialog, so the latest one is still the same prompt
		// and it was shown only once.
		profile.pause().resume();
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void callRefusedRetriesAndBackOrRecharges() throws Exception {
		login("没钱打");
		XlServer.User x = shop("贵的", 8, "");
		x.fee = 150;
		// A user who is no longer there: the stand-in refuses the call.
		ViewShopInfo gone = Robolectric.buildActivity(ViewShopInfo.class, profileIntent("h6gone", "不在了", "")).setup().get();
		TelCall tel = call(gone).setup().get();
		Backend.waitFor("refused", () -> tel.findViewById(R.id.calltimeoutwidget).getVisibility() == View.VISIBLE);
		assertEquals("呼叫失败", text(tel, R.id.calltxt1));
		assertEquals("用户不存在", text(tel, R.id.calltxt2));
		Button retry = tel.findViewById(R.id.callretry);
		assertEquals("重试", retry.getText().toString());
		// Retry hides the failure widget at once and shows the calling text before the second
		// refusal arrives.
		retry.performClick();
		assertEquals(View.GONE, tel.findViewById(R.id.calltimeoutwidget).getVisibility());
		assertEquals("正在呼叫…", text(tel, R.id.calltxt1));
		Backend.waitFor("refused again", () -> tel.findViewById(R.id.calltimeoutwidget).getVisibility() == View.VISIBLE);
		// The callback button finishes TelCall.
		tel.findViewById(R.id.callback).performClick();
		assertTrue(tel.isFinishing());

		// Short of money: 422 turns retry into recharge.
		ViewShopInfo dear = Robolectric.buildActivity(ViewShopInfo.class, profileIntent(x.uid, x.nick, "")).setup().get();
		TelCall poor = call(dear).setup().get();
		Button recharge = poor.findViewById(R.id.callretry);
		// The button text changes to 充值 when the reply is 422. contentEquals is used because
		// getText returns a CharSequence.
		Backend.waitFor("422", () -> "充值".contentEquals(recharge.getText()));
		assertEquals("余额不足，请充值", text(poor, R.id.calltxt2));
		recharge.performClick();
		assertTrue(poor.isFinishing());
		// The recharge tap queued ReChargeActivity, which then builds and resumes.
		assertTrue(Robolectric.buildActivity(ReChargeActivity.class, nextStarted()).setup().get().isResumed());
	}

	// ------------------------------------------------------------------ helpers

	private static String pno() {
		// The fixed prefix followed by sPno padded to four digits, so the fourth call in a run
		// ends in 0003.
		return String.format("1866060%04d", sPno++);
	}

	/**
	 * Adds a new user and logs the app in as that user: it saves the uid, a new session and the
	 * normal user type.
	 */
	private static XlServer.User login(String nick) throws Exception {
		XlServer s = Backend.server();
		XlServer.User u = s.addUser(pno(), "pw6", nick);
		MyAppAplication.SetName(u.uid, false);
		MyAppAplication.setsessionsid(s.newSession(u.uid), false);
		MyAppAplication.setuser_type(MyAppAplication.NORMAL_USER, false);
		// DOWN_PIC_URL is static, so every login points picture downloads at the server's /pic
		// again.
		MainSubPage1.DOWN_PIC_URL = s.url() + "/pic";
		return u;
	}

	/**
	 * Adds a shop user whose mtkType is the category code that qry_users filters on. Age 22 gives
	 * the " 22岁" cell text.
	 */
	private static XlServer.User shop(String nick, int type, String pic) throws Exception {
		XlServer.User u = Backend.server().addUser(pno(), "pw6", nick);
		u.utype = "2";
		u.mtkType = type;
		u.pic = pic;
		u.age = 22;
		u.sex = 2;
		return u;
	}

	/** The uids qry_users gives for a category, all pages. */
	private static List<String> served(int type) throws Exception {
		XlServer s = Backend.server();
		// Uses a new session for the current uid rather than the app's saved one.
		String sid = s.newSession(MyAppAplication.getName());
		try (InputStream in = new URL(s.url() + "/xl/qry_users.do?sid=" + sid + "&utype=" + type).openStream()) {
			JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < items.length(); i++) {
				// Each item is an array whose first element is the uid.
				ids.add(items.getJSONArray(i).getString(0));
			}
			return ids;
		}
	}

	/** A profile opened as a list opens it. */
	private static Intent profileIntent(String uid, String nick, String head) {
		// The user's age is 22 and the head may be empty, as it is for most shops here.
		ShopListItem item = new ShopListItem();
		item.setDatas(uid, nick, 22, 2, head, 0);
		return new Intent(RuntimeEnvironment.getApplication(), ViewShopInfo.class).putExtra("info", item);
	}

	/** The profile's call button and the TelCall screen it opens. */
	private static ActivityController<TelCall> call(ViewShopInfo profile) {
		profile.findViewById(R.id.call_or_save).performClick();
		// The TelCall intent is taken from the started queue and only built, not set up, so each
		// test chooses the lifecycle order.
		return Robolectric.buildActivity(TelCall.class, nextStarted());
	}

	private static Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns from the queue, so each call gives
		// the next one, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String pathOf(View iv) {
		// Casting to BitmapDrawable throws if the view shows a resource or nothing.
		// getCreatedFromPath gives the file the bitmap was loaded from.
		return shadowOf(((BitmapDrawable) ((ImageView) iv).getDrawable()).getBitmap()).getCreatedFromPath();
	}

	/** The phone's call state changes, as the system announces it. */
	private static void phone(int state) {
		Context app = RuntimeEnvironment.getApplication();
		// The shadow call state is set before the broadcast, so receivers that read the state see
		// the new value.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle(10);
	}

	/** A finger held on a list's row past the long-press time. */
	private static void longPress(ListView list, int pos) {
		// getChildAt counts shown children only, so the first visible position is subtracted from
		// pos.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding past the tap and long-press timeouts, plus 100 ms, lets the long-press callback
		// run before ACTION_UP.
		idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
	}

	private static List<String> ids(GridView grid) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item is a ShopListItem, and its id is the shop's uid.
			ids.add(((ShopListItem) grid.getAdapter().getItem(i)).id);
		}
		return ids;
	}

	private static void assertTabIcons(TabWidget tabs, int selected) {
		// For each tab, index 0 is the unselected icon and index 1 the selected one.
		int[][] icons = { { R.drawable.maintabicon11, R.drawable.maintabicon12 },
				{ R.drawable.maintabicon21, R.drawable.maintabicon22 }, { R.drawable.maintabicon31, R.drawable.maintabicon32 } };
		for (int i = 0; i < 3; i++) {
			ImageView iv = tabs.getChildTabViewAt(i).findViewById(R.id.main_activity_tab_image);
			assertEquals("tab " + i, icons[i][i == selected ? 1 : 0], shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
	}

	private static void idle(long ms) {
		// Moves the main looper's clock on by ms and runs everything that falls due, without real
		// sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger dragged on v from fromY to toY. */
	private static void drag(View v, float fromY, float toY) {
		// The drag is a down, five evenly spaced moves 20 ms apart, then an up at 120 ms. From 80
		// to 20 the moves land at 68, 56, 44, 32 and 20.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
	}
}
