/*
 * Robolectric tests that drive the account tab of MyXl against the in-process XlServer returned by
 * Backend.server(). The tab shows balances, call, answer and cash records grouped by day, call
 * rating, recharge by card and by MM billing, and cash-out. Each test logs in a fresh user through
 * login, which writes uid, session and user type into MyAppAplication. The test then changes that
 * user's record on the server directly and clicks through the screens. Robolectric only records
 * started activities, so next() pops each started intent and the test builds that screen itself.
 * Asynchronous replies are awaited with Backend.waitFor and main-looper idling, and texts()
 * flattens the visible views in layout order so that day-grouped tables compare as flat lists.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.xl.stub.XlServer;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** The account's money, driven from MyXl's second tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MoneyJobsTest {
	/**
	 * Server shared by all helpers; setUp replaces it before each test.
	 */
	private XlServer s;

	@Before
	public void setUp() throws Exception {
		s = Backend.server();
		// These Tips counters are static, so they are reset before every test so that a value left
		// by an earlier test in the same process cannot change what the screens show.
		Tips.justRestered = 0;
		Tips.justOpenShop = 0;
	}

	/**
	 * A type "2" user sees the cash-out row, while a type "1" user has it and both extra record
	 * buttons hidden; the total is consume plus income.
	 */
	@Test
	public void accountShowsFundsRefreshesAndHidesCashForUsers() throws Exception {
		XlServer.User u = login("13987810001", "帐户甲", "2");
		u.consume = 50;
		u.income = 300;
		myxiangliaozhanghu acc = account();
		// 50 consumable plus 300 cashable gives the 350 total.
		assertEquals("账户总金额:350银币", text(acc, R.id.total));
		assertEquals("可消费金额:50银币", text(acc, R.id.canuse_text));
		assertEquals("可兑现金额:300银币", text(acc, R.id.cancash_text));
		assertEquals(View.VISIBLE, acc.findViewById(R.id.cancash).getVisibility());

		// Only the server value changes; pressing sx must query again, giving 80 + 300 = 380.
		u.consume = 80;
		acc.findViewById(R.id.sx).performClick();
		Backend.waitFor("refreshed", () -> text(acc, R.id.total).equals("账户总金额:380银币"));

		// Logging in as type "1" and building a fresh MyXl checks the hidden rows for plain users.
		login("13987810002", "帐户乙", "1");
		myxiangliaozhanghu user = account();
		assertEquals(View.GONE, user.findViewById(R.id.cancash).getVisibility());
		assertEquals(View.GONE, user.findViewById(R.id.anserrecord).getVisibility());
		assertEquals(View.GONE, user.findViewById(R.id.cashrecord).getVisibility());
	}

	/**
	 * Call records are listed per day, newest day first, each day with its own header row; the
	 * test also opens a profile from a row and rates an unrated call.
	 */
	@Test
	public void callRecordsByDayOpenProfileAndRateACall() throws Exception {
		XlServer.User me = login("13987810011", "拨打者", "1");
		XlServer.User a = s.addUser("13987810012", "p", "小甲"), b = s.addUser("13987810013", "p", "小乙");
		// Two calls fall on one day and one on the next, so one day block holds two rows; the
		// rating numbers map to labels as the expected list shows (0 未评分, 1 好).
		s.addCall(me.uid, a.uid, "2024-05-01 10:00:00", 3, 0, "");
		s.addCall(me.uid, b.uid, "2024-05-01 12:00:00", 2, 1, "好");
		XlServer.Call open = s.addCall(me.uid, a.uid, "2024-05-02 09:30:00", 5, 0, "");
		account().findViewById(R.id.callrecord).performClick();
		ActivityController<consumerecored> rc = Robolectric.buildActivity(consumerecored.class,
				next(consumerecored.class)).setup();
		consumerecored rec = rc.get();
		Backend.waitFor("records", () -> texts(rec).contains("小乙"));
		// The sublist starts at the newer day's header, which skips whatever text sits above the
		// table; each block is the day, four column titles, then name, time, minutes and rating
		// per call.
		assertEquals(List.of("2024-05-02", "对象", "去电时间", "时长(分钟)", "评分", "小甲", "09:30:00", "5", "未评分",
				"2024-05-01", "对象", "去电时间", "时长(分钟)", "评分", "小乙", "12:00:00", "2", "好",
				"小甲", "10:00:00", "3", "未评分"), texts(rec).subList(texts(rec).indexOf("2024-05-02"), texts(rec).size()));

		// Tapping a counterpart's name starts ViewShopInfo, carrying a ShopListItem whose id is
		// that user's uid.
		find(rec, "小乙").performClick();
		Intent profile = next(ViewShopInfo.class);
		assertEquals(b.uid, ((ShopListItem) profile.getSerializableExtra("info")).id);
		ViewShopInfo info = Robolectric.buildActivity(ViewShopInfo.class, profile).setup().get();
		Backend.waitFor("profile", () -> text(info, R.id.nick_title).equals("小乙"));

		// find returns the first match in layout order, which is the unrated call of the newer
		// day, so the rating dialog must carry that call's number.
		find(rec, "未评分").performClick();
		Intent rate = next(DIalogActivity.class);
		assertEquals(open.no, rate.getStringExtra("CALL_NO"));
		DIalogActivity dlg = Robolectric.buildActivity(DIalogActivity.class, rate).setup().get();
		// Submitting with no rating chosen is refused locally and nothing reaches the server.
		dlg.findViewById(R.id.pf_button).performClick();
		assertEquals("你尚未评分", toast());
		assertEquals(0, open.rating);
		// A refusal that gives no retmsg is shown as a failure.
		DIalogActivity refused = Robolectric.buildActivity(DIalogActivity.class, rate).setup().get();
		s.answerOnce("assess", "{\"ret\":1}", false);
		refused.findViewById(R.id.pingjia3).performClick();
		type(refused, R.id.content, "再评");
		refused.findViewById(R.id.pf_button).performClick();
		Backend.waitFor("refused", () -> "评价失败！错误原因：".equals(toast()));
		assertEquals(0, open.rating);

		// pingjia3 is expected to store rating 1 together with the typed comment.
		dlg.findViewById(R.id.pingjia3).performClick();
		type(dlg, R.id.content, "聊得开心");
		dlg.findViewById(R.id.pf_button).performClick();
		Backend.waitFor("assessed", () -> open.rating == 1);
		Backend.waitFor("toast", () -> "评价成功！".equals(toast()));
		assertEquals("聊得开心", open.comment);
		// Advancing the main-looper clock by two seconds runs delayed work posted after the
		// success, after which the dialog must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(dlg.isFinishing());

		// Pausing and resuming the records screen must reload it; the newer day's block, between
		// the two day headers, then shows 好 instead of 未评分.
		rc.pause().resume();
		Backend.waitFor("rated", () -> {
			List<String> t = texts(rec);
			return t.subList(t.indexOf("2024-05-02"), t.indexOf("2024-05-01")).contains("好");
		});
	}

	/**
	 * A nickname containing a comma must stay one cell. A records request that fails only after
	 * its screen has been left must not show an alert.
	 */
	@Test
	public void callRecordsKeepACommaAndALeftScreenShowsNoDialog() throws Exception {
		XlServer.User me = login("13987810014", "拨打者乙", "1");
		// Rating 3 is expected to be shown as 差.
		s.addCall(me.uid, s.addUser("13987810015", "p", "小,丙").uid, "2024-05-03 08:00:00", 4, 3, "");
		account().findViewById(R.id.callrecord).performClick();
		consumerecored rec = Robolectric.buildActivity(consumerecored.class, next(consumerecored.class)).setup().get();
		Backend.waitFor("records", () -> texts(rec).contains("2024-05-03"));
		List<String> t = texts(rec);
		// The offset of 5 skips the day header and the four column titles, so only the single call
		// row remains.
		assertEquals(List.of("小,丙", "08:00:00", "4", "差"), t.subList(t.indexOf("2024-05-03") + 5, t.size()));

		// the request fails (session gone) and ends only after the screen is left
		MyAppAplication.setsessionsid("gone", false);
		// Queuing the AsyncTask runnables instead of running them holds the request until the
		// screen has been finished and destroyed.
		List<Runnable> queued = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		// This screen is built without an intent and fetches with the dead session set above.
		ActivityController<consumerecored> left = Robolectric.buildActivity(consumerecored.class).setup();
		left.get().finish();
		left.pause().stop().destroy();
		// Running the queued work, then idling, delivers the failed reply to the destroyed screen;
		// alert() must find no showing dialog.
		queued.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alert());
	}

	/**
	 * Answer records use the same per-day layout as call records, with 来电 titles; cash records
	 * show coins, yuan and status per request.
	 */
	@Test
	public void answerAndCashRecordsByDay() throws Exception {
		XlServer.User me = login("13987810021", "接听者", "2");
		XlServer.User a = s.addUser("13987810022", "p", "来电甲"), b = s.addUser("13987810023", "p", "来电乙");
		s.addCall(a.uid, me.uid, "2024-06-01 08:00:00", 4, 2, "");
		s.addCall(b.uid, me.uid, "2024-06-02 21:15:00", 6, 0, "");
		// Income of 1000 covers both cash-out requests made through the raw HTTP helper.
		me.income = 1000;
		get("reg_encash", "encashNo=200");
		get("reg_encash", "encashNo=500");
		// The server gives each request its own time, so both are rewritten onto separate days,
		// and only the 200-coin request is marked status 2.
		for (XlServer.Encash e : s.encashs()) {
			if (e.uid.equals(me.uid)) {
				e.time = e.value == 200 ? "2024-06-03 09:00:00" : "2024-06-04 10:30:00";
				if (e.value == 200) s.setEncashStatus(e.id, 2);
			}
		}
		myxiangliaozhanghu acc = account();

		acc.findViewById(R.id.anserrecord).performClick();
		yingyejilu ans = Robolectric.buildActivity(yingyejilu.class, next(yingyejilu.class)).setup().get();
		Backend.waitFor("answers", () -> texts(ans).contains("来电甲"));
		List<String> t = texts(ans);
		// Rating 2 is shown as 中 and rating 0 as 未评分, with the newer day first.
		assertEquals(List.of("2024-06-02", "对象", "来电时间", "时长(分钟)", "评分", "来电乙", "21:15:00", "6", "未评分",
				"2024-06-01", "对象", "来电时间", "时长(分钟)", "评分", "来电甲", "08:00:00", "4", "中"),
				t.subList(t.indexOf("2024-06-02"), t.size()));

		acc.findViewById(R.id.cashrecord).performClick();
		CashRecord cash = Robolectric.buildActivity(CashRecord.class, next(CashRecord.class)).setup().get();
		Backend.waitFor("cash", () -> texts(cash).contains("已兑现"));
		t = texts(cash);
		// Yuan is coins times 0.4 (500 gives 200.0, 200 gives 80.0); status 2 shows 已兑现 and the
		// untouched request shows 未兑现.
		assertEquals(List.of("2024-06-04", "时间", "银币", "人民币", "状态", "10:30:00", "500", "200.0", "未兑现",
				"2024-06-03", "时间", "银币", "人民币", "状态", "09:00:00", "200", "80.0", "已兑现"),
				t.subList(t.indexOf("2024-06-04"), t.size()));
	}

	/**
	 * A registered card worth 30 with a bonus item of 5 credits 35 only after the result polling
	 * ends.
	 */
	@Test
	public void rechargeByCardWithBonus() throws Exception {
		XlServer.User u = login("13987810031", "充值甲", "1");
		// The bonus banner text must reach bonustxt before the dialogs are used.
		s.setBonus("充30元送5银币");
		s.addBonusItem(10, 0, "10元");
		s.addBonusItem(30, 5, "30元送5银币");
		s.registerGoodCard("8781000000001", "8781999999", 30);
		ReChargeActivity rc = cardScreen();
		Backend.waitFor("bonus", () -> text(rc, R.id.bonustxt).equals("充30元送5银币"));

		rc.findViewById(R.id.choosecardtype).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the card-type dialog is the type the later text assertion names.
		shadowOf(types).clickOnItem(1);
		assertEquals("充值卡类型:联通充值卡", text(rc, R.id.txtcardtype));
		rc.findViewById(R.id.choosecardvalue).performClick();
		AlertDialog values = ShadowAlertDialog.getLatestAlertDialog();
		// An amount with a bonus item is listed under that item's label, and one without (50)
		// keeps its plain label.
		assertEquals("30元送5银币", shadowOf(values).getItems()[1].toString());
		assertEquals("50元", shadowOf(values).getItems()[2].toString());
		shadowOf(values).clickOnItem(1);
		assertEquals("充值金额:30元送5银币", text(rc, R.id.txtcardvalue));

		type(rc, R.id.etcardnumber, "8781000000001");
		type(rc, R.id.etcardpw, "8781999999");
		rc.findViewById(R.id.btnrechargesubmit).performClick();
		// The progress dialog counts query rounds; waiting for round 1 makes sure the card was
		// accepted for querying.
		Backend.waitFor("prepaid", () -> progress().contains("正在查询结果...1"));
		// After nine simulated seconds the account must still be uncredited; the tenth second lets
		// the result arrive, giving 30 + 5 = 35.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(0, u.consume);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Backend.waitFor("credited", () -> u.consume == 35);
		Backend.waitFor("result", () -> "亲，充值已成功，请查询余额".equals(alert()));
		// OK on the success alert closes the recharge screen.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(rc.isFinishing());
	}

	/**
	 * Input checks run locally before any request: a 9-digit card number, then a 6-character
	 * password, are each refused with their own alert. A well-formed card the server does not know
	 * is refused after polling.
	 */
	@Test
	public void rechargeByCardRefusesShortInputAndUnknownCard() throws Exception {
		XlServer.User u = login("13987810041", "充值乙", "1");
		ReChargeActivity rc = cardScreen();
		type(rc, R.id.etcardnumber, "123456789");
		type(rc, R.id.etcardpw, "8781999999");
		rc.findViewById(R.id.btnrechargesubmit).performClick();
		assertEquals("充值卡序列号有误，请输入正确的卡号", alert());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// This number has the right form but was never registered, so only the server can refuse
		// it.
		type(rc, R.id.etcardnumber, "8781000000099");
		type(rc, R.id.etcardpw, "878199");
		rc.findViewById(R.id.btnrechargesubmit).performClick();
		assertEquals("充值卡密码有误，请输入正确的密码", alert());
		ok(ShadowAlertDialog.getLatestAlertDialog());

		type(rc, R.id.etcardpw, "8781999999");
		rc.findViewById(R.id.btnrechargesubmit).performClick();
		Backend.waitFor("prepaid", () -> progress().contains("正在查询结果...1"));
		// Ten seconds of simulated time covers the polling, after which the server's refusal is
		// shown and nothing is credited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Backend.waitFor("refused", () -> "充值卡无效或已使用".equals(alert()));
		assertEquals(0, u.consume);
	}

	/**
	 * Submitting before choosing an amount fails with the 充值失败 dialog, and OK closes the screen.
	 * Choosing the first amount and paying credits 10 coins.
	 */
	@Test
	public void rechargeByMmBilling() throws Exception {
		XlServer.User u = login("13987810051", "充值丙", "1");
		MMpayActivity mm = mmScreen();
		mm.findViewById(R.id.submit_btn).performClick();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("充值失败", shadowOf(failed).getTitle());
		ok(failed);
		assertTrue(mm.isFinishing());
		assertEquals(0, u.consume);

		MMpayActivity paid = mmScreen();
		ListView list = paid.findViewById(R.id.payNumberList);
		// Idling lets the amount list lay out its children, so getChildAt(0) is not null.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Purchase gets a trade id for the next order before submit, which is what lets this
		// payment complete.
		Purchase.payNextOrder("h8-trade-1");
		paid.findViewById(R.id.submit_btn).performClick();
		Backend.waitFor("paid", () -> u.consume == 10);
		Backend.waitFor("success", () -> "充值成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		myxiangliaozhanghu acc = account();
		assertEquals("可消费金额:10银币", text(acc, R.id.canuse_text));
	}

	/**
	 * With no card stored, cash-out first opens OpenShop_3 in cash mode (reqtype 2). Saving the
	 * card there goes on to Withdrawls, and the request shows in the cash records.
	 */
	@Test
	public void cashOutSetsTheCardFirstThenShowsInCashRecords() throws Exception {
		XlServer.User u = login("13987810061", "兑现甲", "2");
		u.income = 600;
		// These static fields hold the card last seen by the account screen; clearing them makes
		// the screen treat the card as unset.
		myxiangliaozhanghu.name = null;
		myxiangliaozhanghu.card = null;
		myxiangliaozhanghu acc = account();
		acc.findViewById(R.id.cancash_button).performClick();
		Intent toCard = next(OpenShop_3.class);
		assertEquals(2, toCard.getIntExtra("reqtype", 0));
		OpenShop_3 card = Robolectric.buildActivity(OpenShop_3.class, toCard).setup().get();
		assertEquals("兑现", text(card, R.id.title));
		// Cash mode hides the later button, so the card cannot be skipped.
		assertEquals(View.GONE, card.findViewById(R.id.later).getVisibility());
		type(card, R.id.name, "张三");
		card.findViewById(R.id.bank).performClick();
		// Bank item 1 is stored as "JS" and shown on Withdrawls by its full bank name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		card.findViewById(R.id.city).performClick();
		// The city picker is two dialogs, province then city, so two picks are made.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		type(card, R.id.card, "6222000011112222");
		card.findViewById(R.id.finish).performClick();
		Backend.waitFor("card set", () -> card.isFinishing());
		assertEquals("6222000011112222", u.card);
		assertEquals("JS", u.bank);

		Withdrawls w = Robolectric.buildActivity(Withdrawls.class, next(Withdrawls.class)).setup().get();
		assertTrue(texts(w).containsAll(List.of("张三", "6222000011112222", "建设银行")));
		// 300 of the 600 income is taken at once, and the record shows 300 coins as 120.0 yuan.
		cash(w, "300");
		w.findViewById(R.id.submit).performClick();
		Backend.waitFor("encashed", () -> u.income == 300);
		Backend.waitFor("toast", () -> "申请提现成功，我们将在月结日将资金打入你的银行账户！".equals(ShadowToast.getTextOfLatestToast()));

		acc.findViewById(R.id.cashrecord).performClick();
		CashRecord rec = Robolectric.buildActivity(CashRecord.class, next(CashRecord.class)).setup().get();
		Backend.waitFor("record", () -> texts(rec).contains("未兑现"));
		assertTrue(texts(rec).containsAll(List.of("300", "120.0")));
	}

	/**
	 * Each bad amount must be refused with its own toast before any request. With no network, the
	 * request must fail without touching the balance or creating a cash-out record.
	 */
	@Test
	public void withdrawRefusesBadAmounts() throws Exception {
		XlServer.User u = login("13987810071", "兑现乙", "2");
		u.income = 600;
		u.cardName = "李四";
		u.bank = "GS";
		u.site = 101;
		u.card = "6222000033334444";
		myxiangliaozhanghu acc = account();
		acc.findViewById(R.id.cancash_button).performClick();
		Withdrawls w = Robolectric.buildActivity(Withdrawls.class, next(Withdrawls.class)).setup().get();
		assertTrue(texts(w).containsAll(List.of("李四", "6222000033334444", "工商银行")));
		// Submitting with no amount entered at all gives 非法输入.
		w.findViewById(R.id.submit).performClick();
		assertEquals("非法输入", ShadowToast.getTextOfLatestToast());
		// The cases are: below the 200 minimum, above the 600 balance, not a multiple of 100, and
		// an emptied field; the amount is used as the assertion's message.
		String[][] bad = { { "100", "单笔兑现金额不能低于200银币！" }, { "700", "余额不足！" },
				{ "250", "只能兑100银币的整数倍" }, { "", "请输入你要兑现的金额" } };
		for (String[] b : bad) {
			cash(w, b[0]);
			w.findViewById(R.id.submit).performClick();
			assertEquals(b[0], b[1], ShadowToast.getTextOfLatestToast());
		}
		// The card number must appear in no log line.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("6222000033334444")));
		// Removing the active network makes the submit fail; the submitting dialog must be
		// dismissed and, one second later, the balance still 600 and no record stored.
		shadowOf((ConnectivityManager) w.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		cash(w, "300");
		w.findViewById(R.id.submit).performClick();
		Backend.waitFor("network error", () -> "亲，网络不给力哦...".equals(alert()));
		assertFalse(w.submittingdialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(600, u.income);
		assertTrue(s.encashs().stream().noneMatch(e -> e.uid.equals(u.uid)));
	}

	// ---------------------------------------------------------------- helpers

	private XlServer.User login(String pno, String nick, String utype) {
		// Creates the user on the server with password "pw" and makes them the logged-in user in
		// MyAppAplication, with a new session id and the given type ("1" or "2").
		XlServer.User u = s.addUser(pno, "pw", nick);
		MyAppAplication.SetName(u.uid, false);
		MyAppAplication.setsessionsid(s.newSession(u.uid), false);
		MyAppAplication.setuser_type(utype, false);
		return u;
	}

	/** MyXl's second tab, after qry_fund answered. */
	private myxiangliaozhanghu account() throws Exception {
		// Each call builds a new MyXl, so it queries funds again; the tab's screen is read from
		// the host's LocalActivityManager.
		MyXl host = Robolectric.buildActivity(MyXl.class).setup().get();
		host.findViewById(R.id.main_page_button2).performClick();
		myxiangliaozhanghu acc = (myxiangliaozhanghu) host.getLocalActivityManager().getCurrentActivity();
		Backend.waitFor("fund", () -> acc.findViewById(R.id.dengdai).getVisibility() == View.GONE);
		return acc;
	}

	/**
	 * Reaches ReChargeActivity from the account tab through PayChooseActivity's card button;
	 * mmScreen below takes the MM button instead.
	 */
	private ReChargeActivity cardScreen() throws Exception {
		account().findViewById(R.id.canuse_button).performClick();
		PayChooseActivity pc = Robolectric.buildActivity(PayChooseActivity.class, next(PayChooseActivity.class)).setup().get();
		pc.findViewById(R.id.czk_btn).performClick();
		return Robolectric.buildActivity(ReChargeActivity.class, next(ReChargeActivity.class)).setup().get();
	}

	private MMpayActivity mmScreen() throws Exception {
		account().findViewById(R.id.canuse_button).performClick();
		PayChooseActivity pc = Robolectric.buildActivity(PayChooseActivity.class, next(PayChooseActivity.class)).setup().get();
		pc.findViewById(R.id.mm_btn).performClick();
		return Robolectric.buildActivity(MMpayActivity.class, next(MMpayActivity.class)).setup().get();
	}

	/** The amount typed in Withdrawls' input dialog. */
	private void cash(Withdrawls w, String amount) {
		// The amount dialog's view is the EditText itself; its text is set, then OK is pressed.
		w.findViewById(R.id.cash).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(amount);
		ok(d);
	}

	/** The dialog's 确定, whose listener runs from the main looper. */
	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, so a dialog or finish it triggers is visible to the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen started, skipping any started before it. */
	private static Intent next(Class<? extends Activity> cls) {
		// Intents of other screens are popped and dropped until one of cls appears; the assertion
		// fails once the queue is empty. For example, a stale profile start is skipped on the way
		// to the rating dialog.
		Intent i;
		do {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(cls.getSimpleName() + " started", i);
		} while (!i.getComponent().getClassName().equals(cls.getName()));
		return i;
	}

	private static void type(Activity a, int id, String text) {
		EditText et = a.findViewById(id);
		et.requestFocus();
		et.setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was shown or the latest one is already dismissed, so assertNull
		// works after OK.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static String progress() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives "" when the latest dialog is not a ProgressDialog, so contains() inside waitFor
		// never fails on null.
		return d instanceof ProgressDialog ? String.valueOf(((ShadowProgressDialog) Shadow.extract(d)).getMessage()) : "";
	}

	/** The text of the latest toast, also of one with its own view (R.layout.toast). */
	private static String toast() {
		if (ShadowToast.getLatestToast() == null) return null;
		View v = ShadowToast.getLatestToast().getView();
		// A toast built with its own view keeps its text in toast_message, not in the toast's
		// plain text.
		return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.toast_message)).getText().toString();
	}

	/** Visible texts of the screen, in layout order. */
	private static List<String> texts(Activity a) {
		// Idling first lets posted adapter updates reach the views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out, null);
		return out;
	}

	private static TextView find(Activity a, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		List<TextView> hits = new ArrayList<TextView>();
		collect(a.getWindow().getDecorView(), new ArrayList<String>(), hits);
		// The first exact match in layout order wins, as in texts(); otherwise the test fails
		// naming the text.
		for (TextView tv : hits) if (tv.getText().toString().equals(text)) return tv;
		throw new AssertionError("no " + text);
	}

	private static void collect(View v, List<String> out, List<TextView> views) {
		// A view that is not VISIBLE hides its whole subtree, since the walk stops there.
		if (v.getVisibility() != View.VISIBLE) return;
		// Empty TextViews are left out, so layout placeholders do not shift the expected lists.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
			if (views != null) views.add((TextView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, views);
		}
	}

	/** A request of this (logged-in) user straight to the stand-in, to set up records. */
	private static void get(String api, String query) throws Exception {
		// The request goes to the same host the app uses, as the logged-in user through the
		// current session id.
		HttpURLConnection c = (HttpURLConnection) new URL(HttpAsyncTask.IP + "/xl/" + api + ".do?sid="
				+ MyAppAplication.getsessionsid() + "&" + query).openConnection();
		assertEquals(200, c.getResponseCode());
		// A reply carrying retmsg is treated as a refusal, so the setup fails at once instead of
		// in a later assertion.
		assertFalse(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("retmsg"));
	}
}
