/*
 * Drives the account flows under Robolectric by tapping real views and reading dialogs and started
 * Intents: start-up routing, register, login, session expiry, getting and changing the password,
 * rebinding, logout, the static texts, feedback and the update check. Each test takes its server
 * from Backend.server() and asserts what the user sees, what was stored in xlapp.dat and what the
 * server recorded. Simulated time moves only through idle on the main Looper, so timers and polls
 * fire when a test advances it. Backend.waitFor takes a label and a condition to wait for.
 */
package com.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.xl.stub.XlServer;

/** The account jobs, each driven from its screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/** Each test starts without xlapp.dat; a relaunch() may have read one. */
	@After
	public void noFileRead() {
		MyAppAplication.isRegistered = false;
	}

	@Test
	public void startRoutesByTheLoginStateKeptInTheFile() throws Exception {
		// (A fresh install is StartTest's.) Logged in today: the sid and picture url come back from xlapp.dat.
		MyAppAplication.setsessionsid("h5start", false);
		MainSubPage1.DOWN_PIC_URL = Backend.server().url() + "/pic";
		MyAppAplication.setLoginDay(true);
		// Blanking the sid and picture URL in memory only (false) means the checks after
		// relaunch() can pass only through what xlapp.dat holds.
		MyAppAplication.setsessionsid("", false);
		MainSubPage1.DOWN_PIC_URL = "";
		relaunch();
		assertEquals("h5start", MyAppAplication.getsessionsid());
		assertNextIs(open(XlLoading.class, 1000), XlMainActivity.class);

		// The same file on another day: the sid is dropped, so the user logs in.
		keep("login_day", "2000-01-01");
		relaunch();
		assertNextIs(open(XlLoading.class, 1000), VoicechatActivity.class);
	}

	@Test
	public void registerGetsThePnoBySmsAndEntersThroughTheGuide() throws Exception {
		XlServer s = Backend.server();
		String pno = "15955500001", imsi = "460005550000001";
		Activity tip = open(RegisterTipActivity.class, 0);
		tip.findViewById(R.id.sure_to_register).performClick();
		Activity reg = next(tip);
		TelephonyManager tm = app().getSystemService(TelephonyManager.class);

		// A null subscriber id means no SIM card is present. The checks then run in order: SIM,
		// nick, password length, where "reg55" has 5 characters and fails and "reg555" has 6 and
		// passes later.
		shadowOf(tm).setSubscriberId(null);
		type(reg, R.id.nick, "小五");
		type(reg, R.id.pwd, "reg555");
		click(reg, R.id.register, "请插入手机卡");
		shadowOf(tm).setSubscriberId(imsi);
		type(reg, R.id.nick, "");
		click(reg, R.id.register, "请设置昵称");
		type(reg, R.id.nick, "小五");
		type(reg, R.id.pwd, "reg55");
		click(reg, R.id.register, "密码长度不够");

		reg.findViewById(R.id.user_protocol).performClick();
		Activity proto = next(reg);
		assertEquals("user", proto.getIntent().getStringExtra("type"));
		assertTrue(text(proto, R.id.content).startsWith("想聊用户协议"));

		// No pno comes back: an 11-digit password that starts 10038 is no number to register.
		type(reg, R.id.pwd, "10038555000");
		reg.findViewById(R.id.register).performClick();
		// The screen polls 12 times, 5 s apart on the simulated clock, and shows the poll count in
		// its dialog each time. After the twelfth poll it gives up with the failure dialog.
		for (int i = 1; i <= 12; i++) {
			String polling = "正在处理..." + i;
			Backend.waitFor("poll " + i, () -> polling.equals(shown()));
			idle(5000);
		}
		waitShown("注册失败（无法获取手机号），请稍后再试");
		assertNull(s.userByPno("10038555000"));
		ok();

		// The shadow records the last SMS sent. Clearing it first lets the wait below see only
		// this attempt's message.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		type(reg, R.id.pwd, "reg555");
		reg.findViewById(R.id.register).performClick();
		Backend.waitFor("IMSI sent by SMS", () -> sms.getLastSentTextMessageParams() != null);
		assertEquals(imsi, sms.getLastSentTextMessageParams().getText());
		// The first poll, 5 s on, finds no pno yet; the SMS arrives before the second.
		idle(5000);
		Backend.waitFor("polled again", () -> "正在处理...2".equals(shown()));
		// Delivering that SMS from pno to its destination lets the server match pno to the IMSI,
		// so the next poll, 5 s later, completes the registration.
		assertTrue(s.deliverSms(pno, sms.getLastSentTextMessageParams().getDestinationAddress(), imsi));
		idle(5000);
		Backend.waitFor("registered", () -> s.userByPno(pno) != null
				&& ("注册成功，您的想聊号是" + s.userByPno(pno).uid).equals(shown()));
		XlServer.User me = s.userByPno(pno);
		assertEquals("小五", me.nick);
		ok();
		Activity guide = next(reg);
		assertTrue(guide.getIntent().getBooleanExtra("bEnterMain", false));
		ViewFlipper pages = guide.findViewById(R.id.guidePages);
		// Four taps walk pages 0 to 4 of the five, and bEnterMain makes tv_enter open the main
		// screen.
		for (int i = 0; i < 4; i++) pages.performClick();
		assertEquals(4, pages.getDisplayedChild());
		guide.findViewById(R.id.tv_enter).performClick();
		assertNextIs(guide, XlMainActivity.class);
		// Registration stores the account, password and session in xlapp.dat, and the sid is
		// non-empty.
		Properties kept = saved();
		assertEquals(me.uid, kept.getProperty("uid"));
		assertEquals(pno, kept.getProperty("pno"));
		assertEquals("reg555", kept.getProperty("pwd"));
		assertEquals(MyAppAplication.getsessionsid(), kept.getProperty("sid"));
		assertFalse(kept.getProperty("sid").isEmpty());
	}

	@Test
	public void loginShowsTheNoticeOnceAndKeepsTheLoginState() throws Exception {
		XlServer s = Backend.server();
		XlServer.User u = s.addUser("15955500002", "login5", "登录五");
		Activity login = open(VoicechatActivity.class, 0);
		// 1595550000 has 10 digits, so the number check fails first. "log5" has only 4 characters
		// and fails the password check.
		type(login, R.id.pno, "1595550000");
		type(login, R.id.pwd, "login5");
		click(login, R.id.login, "请输入正确的手机号");
		type(login, R.id.pno, u.pno);
		type(login, R.id.pwd, "log5");
		click(login, R.id.login, "请输入正确的密码");
		type(login, R.id.pwd, "wrong5");
		login.findViewById(R.id.login).performClick();
		waitShown("登录失败：手机号或密码错误");

		s.setNotice("h5notice", "今晚维护");
		s.answerOnce("login", null, true);	// a reply without a Content-Length
		try {
			type(login, R.id.pwd, "login5");
			login.findViewById(R.id.login).performClick();
			Backend.waitFor("logged in", login::isFinishing);
			Properties kept = saved();
			assertEquals(u.uid, kept.getProperty("uid"));
			assertEquals(MyAppAplication.getsessionsid(), kept.getProperty("sid"));
			assertEquals(MyAppAplication.getToday(), kept.getProperty("login_day"));
			assertEquals("login5", kept.getProperty("pwd"));
			// noticeno keeps the notice already seen, which is why the second login goes straight
			// to the main screen.
			assertEquals("h5notice", kept.getProperty("noticeno"));
			Activity notice = next(login);
			assertEquals("今晚维护", text(notice, R.id.content));
			notice.findViewById(R.id.button).performClick();
			assertNextIs(notice, XlMainActivity.class);

			// The notice seen is not shown again.
			Activity again = open(VoicechatActivity.class, 0);
			assertEquals(u.pno, text(again, R.id.pno));
			again.findViewById(R.id.login).performClick();
			Backend.waitFor("logged in again", again::isFinishing);
			assertNextIs(again, XlMainActivity.class);
		} finally {
			// Clears the notice so that later tests log in without one.
			s.setNotice(null, null);
		}
	}

	@Test
	public void anExpiredSessionLogsInAgain() throws Exception {
		XlServer.User u = Backend.server().addUser("15955500003", "expire5", "过期五");
		logIn(u);
		// A sid the server never issued makes the next request fail as expired.
		MyAppAplication.setsessionsid("h5expired", true);
		Activity fb = fromMore(R.id.feedback);
		type(fb, R.id.content, "会话过期了吗");
		fb.findViewById(R.id.submit).performClick();
		Backend.waitFor("sent to log in", () -> shadowOf(fb).peekNextStartedActivity() != null);
		Activity login = next(fb);
		assertTrue(login instanceof VoicechatActivity);
		// With auto set, the login screen finishes by itself and logs in again with the kept pno
		// and password, so nothing is typed here.
		assertTrue(login.getIntent().getBooleanExtra("auto", false));
		Backend.waitFor("logged in again", login::isFinishing);
		assertNextIs(login, XlMainActivity.class);
		assertNotEquals("h5expired", MyAppAplication.getsessionsid());
		assertEquals(MyAppAplication.getsessionsid(), saved().getProperty("sid"));
	}

	@Test
	public void getPasswordSendsItBySms() throws Exception {
		XlServer s = Backend.server();
		XlServer.User u = s.addUser("15955500004", "getpw5", "取回五");
		Activity login = open(VoicechatActivity.class, 0);
		login.findViewById(R.id.forget_pwd).performClick();
		Activity get = next(login);
		// Ten digits, one short of a full number.
		type(get, R.id.pno, "1595550000");
		click(get, R.id.btn_ok, "手机号码长度不够");
		type(get, R.id.pno, u.pno);
		get.findViewById(R.id.btn_ok).performClick();
		waitShown("取回密码成功");
		List<XlServer.Sms> out = s.outbox();
		assertEquals(u.pno, out.get(out.size() - 1).to);
		// The SMS to the user's number ends with the password.
		assertTrue(out.get(out.size() - 1).text.endsWith("getpw5"));
		ok();
		assertTrue(get.isFinishing());
	}

	@Test
	public void changePasswordChecksTheOldOneAndKeepsTheNew() throws Exception {
		XlServer.User u = Backend.server().addUser("15955500005", "chgpw5", "改密五");
		logIn(u);
		Activity chg = fromMore(R.id.txt_chg_pwd);
		type(chg, R.id.old_pwd, "chgpw0");
		type(chg, R.id.new_pwd, "newpw5");
		click(chg, R.id.btn_ok, "原密码错误");
		type(chg, R.id.old_pwd, "chgpw5");
		type(chg, R.id.new_pwd, "new5");
		click(chg, R.id.btn_ok, "新密码长度错误");
		type(chg, R.id.new_pwd, "newpw5");
		Backend.server().answerOnce("chg_pwd", "", false);	// an empty reply fails as the network would
		chg.findViewById(R.id.btn_ok).performClick();
		waitShown("网络连接失败，请检查网络后重试");
		ok();
		// The retry with the same fields reaches the server and succeeds, and the new password is
		// kept both there and in xlapp.dat.
		chg.findViewById(R.id.btn_ok).performClick();
		waitShown("修改密码成功");
		assertEquals("newpw5", u.pwd);
		assertEquals("newpw5", saved().getProperty("pwd"));
		ok();
		assertTrue(chg.isFinishing());
	}

	@Test
	public void rebindTakesTheKeyFromTheSmsFiveKeysADayAtMost() throws Exception {
		XlServer s = Backend.server();
		XlServer.User u = s.addUser("15955500006", "rebind5", "换号五");
		String newPno = "15955500007";
		logIn(u);
		// Backdating key_day makes the relaunched app count keys from zero.
		keep("key_day", "2000-01-01");
		relaunch();	// a new day: no keys asked for yet
		Activity step1 = fromMore(R.id.txt_rebind_pno);
		type(step1, R.id.pno, newPno);
		step1.findViewById(R.id.btn_ok).performClick();
		Backend.waitFor("key sent", step1::isFinishing);
		Activity step2 = next(step1);
		Button again = step2.findViewById(R.id.btn_again);
		// Each round checks the 180 s countdown: the button stays disabled at 179 s and enables at
		// 180 s. Keys 2 to 5 are sent, making five with the first, and the request for a sixth is
		// refused.
		for (int key = 2; key <= 6; key++) {
			assertEquals("重新获取（180）", again.getText().toString());
			assertFalse(again.isEnabled());
			idle(179000);
			assertFalse(again.isEnabled());
			idle(1000);
			assertEquals("重新获取", again.getText().toString());
			assertTrue(again.isEnabled());
			if (key == 6) {
				click(step2, R.id.btn_again, "亲，你今天获取验证码次数太多了，休息吧...");
				break;
			}
			int sent = s.outbox().size();
			again.performClick();
			Backend.waitFor("key " + key + " sent", () -> !again.isEnabled());
			assertEquals(sent + 1, s.outbox().size());
		}
		assertEquals(5, MyAppAplication.getKeyTimes());
		List<XlServer.Sms> out = s.outbox();
		XlServer.Sms last = out.get(out.size() - 1);
		assertEquals(newPno, last.to);
		// The key is the last four characters of the latest SMS.
		type(step2, R.id.key, last.text.substring(last.text.length() - 4));
		step2.findViewById(R.id.btn_ok).performClick();
		waitShown("绑定手机号成功，以后请用新的手机号登录");
		assertEquals(newPno, u.pno);
		assertEquals(newPno, saved().getProperty("pno"));
	}

	@Test
	public void logoutClearsPasswordAndSession() throws Exception {
		XlServer.User u = Backend.server().addUser("15955500008", "logout5", "注销五");
		logIn(u);
		String sid = MyAppAplication.getsessionsid();
		Activity more = open(MoreActivity.class, 0);
		more.findViewById(R.id.logout).performClick();
		assertEquals("注销登录将清除密码，是否确定注销？", shown());
		// Cancelling keeps the user logged in and starts no screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(more).getNextStartedActivity());
		more.findViewById(R.id.logout).performClick();
		ok();
		Backend.waitFor("logged out", more::isFinishing);
		assertEquals("", saved().getProperty("pwd"));
		assertEquals("", saved().getProperty("sid"));
		// The old sid now gets ret 102 from the server, so logout ended the session on the server
		// as well as in the app.
		try (InputStream in = new URL(Backend.server().url() + "/xl/qry_fund.do?sid=" + sid).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"ret\":102"));
		}
		Activity login = next(more);
		assertTrue(login instanceof VoicechatActivity);
		assertEquals(u.pno, text(login, R.id.pno));
		assertEquals("", text(login, R.id.pwd));
	}

	@Test
	public void guideAboutAndTheTexts() throws Exception {
		XlServer.User shop = Backend.server().addUser("15955500011", "texts5", "店主五");
		shop.utype = MyAppAplication.SHPOER;
		logIn(shop);
		// The server holds this user as a shop owner, but the app is told normal user, so the
		// manual entry stays hidden until setuser_type switches it.
		MyAppAplication.setuser_type(MyAppAplication.NORMAL_USER, false);
		Activity more = open(MoreActivity.class, 0);
		assertEquals(View.GONE, more.findViewById(R.id.shoper_mannual).getVisibility());

		more.findViewById(R.id.txt_guide).performClick();
		Activity guide = next(more);
		ViewFlipper pages = guide.findViewById(R.id.guidePages);
		// Six taps over five pages still end at index 4, because the guide stops at the last page
		// instead of wrapping.
		for (int i = 0; i < 6; i++) pages.performClick();
		assertEquals(4, pages.getDisplayedChild());
		guide.findViewById(R.id.tv_enter).performClick();
		assertTrue(guide.isFinishing());
		// bEnterMain is false on this path, so tv_enter only finishes the guide.
		assertNull(shadowOf(guide).getNextStartedActivity());

		more.findViewById(R.id.txt_about).performClick();
		assertEquals("版本：1.0", text(next(more), R.id.version));

		more.findViewById(R.id.txt_protocol).performClick();
		Activity all = next(more);
		assertEquals("用户协议", text(all, R.id.title));
		// The protocol entry shows the user and shop protocols joined in that order.
		assertEquals(asset("user_proto.txt") + asset("shop_proto.txt"), text(all, R.id.content));

		MyAppAplication.setuser_type(MyAppAplication.SHPOER, false);
		more = open(MoreActivity.class, 0);
		more.findViewById(R.id.shoper_mannual).performClick();
		Activity manual = next(more);
		assertEquals("店主手册", text(manual, R.id.title));
		assertEquals(asset("shoper_mannual.txt"), text(manual, R.id.content));

		Activity openShop = open(OpenShop_1.class, 0);
		openShop.findViewById(R.id.user_protocol).performClick();
		assertEquals(asset("shop_proto.txt"), text(next(openShop), R.id.content));

		// A shop's own page (MyXl's first tab) links the letter to shop owners; this shop has
		// neither just registered nor just opened, so the page shows no tips.
		Tips.justRestered = 0;
		Tips.justOpenShop = 0;
		// MyXl hosts its pages through a LocalActivityManager, so its views are found on the
		// current child activity.
		Activity mine = Robolectric.buildActivity(MyXl.class).setup().get().getLocalActivityManager().getCurrentActivity();
		mine.findViewById(R.id.toshoper).performClick();
		Activity letter = next(mine);
		assertEquals("致店主", text(letter, R.id.title));
		assertEquals(asset("toshoper.txt"), text(letter, R.id.content));
	}

	@Test
	public void feedbackNeedsFiveCharacters() throws Exception {
		logIn(Backend.server().addUser("15955500009", "fdback5", "反馈五"));
		Activity fb = fromMore(R.id.feedback);
		type(fb, R.id.content, "不错哦");
		fb.findViewById(R.id.submit).performClick();
		// "不错哦" has 3 characters, below the 5 required, and is refused with a toast before any
		// request. "希望多些店主" has 6 and is accepted.
		assertEquals("字数不够，至少5个字哦！", ShadowToast.getTextOfLatestToast());
		type(fb, R.id.content, "希望多些店主");
		fb.findViewById(R.id.submit).performClick();
		waitShown("提交成功，感谢您的支持！");
		assertTrue(Backend.server().feedbacks().contains("希望多些店主"));
		ok();
		assertTrue(fb.isFinishing());
	}

	@Test
	public void versionCheckRefusesAnUnsignedPackage() throws Exception {
		XlServer s = Backend.server();
		// Recording the installed version as the newest makes the check report the app as current.
		MyAppAplication.setNewVerSoft(MyAppAplication.getCurrentVersionCode(app()), "", true);
		Activity more = open(MoreActivity.class, 0);
		click(more, R.id.txt_chk_new_ver, "您正在使用想聊最新版，祝使用愉快！");

		ByteArrayOutputStream apk = new ByteArrayOutputStream();
		// A zip with one text entry is a readable archive with no signature, which the update
		// check must refuse.
		try (ZipOutputStream zip = new ZipOutputStream(apk)) {
			zip.putNextEntry(new ZipEntry("dummy.txt"));
			zip.write("not signed".getBytes("UTF-8"));
		}
		s.setSoft(101, "Xl_101.apk", apk.toByteArray());
		try {
			XlServer.User u = s.addUser("15955500010", "update5", "更新五");
			Activity login = open(VoicechatActivity.class, 0);
			type(login, R.id.pno, u.pno);
			type(login, R.id.pwd, "update5");
			login.findViewById(R.id.login).performClick();
			Backend.waitFor("logged in", login::isFinishing);
			assertNextIs(login, XlMainActivity.class);
			// Logging in stores the server's newest version and download URL in xlapp.dat.
			assertEquals("101", saved().getProperty("soft_ver"));
			assertEquals(s.url() + "/soft/Xl_101.apk", saved().getProperty("soft_url"));

			more = open(MoreActivity.class, 0);
			// Version code 101 is shown as 1.01.
			click(more, R.id.txt_chk_new_ver, "有最新版本：1.01\n\n是否更新？");
			ok();
			waitShown("安装包校验失败，请稍后重试！");
			// The refused package leaves no apk in external storage, and no installer screen is
			// started.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "xl_101.apk").exists());
			assertNull(shadowOf(more).getNextStartedActivity());
		} finally {
			s.setSoft(0, null, null);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app started anew in a new process: it reads xlapp.dat again. */
	private static void relaunch() {
		MyAppAplication.isRegistered = false;
		((MyAppAplication) app()).onCreate();
	}

	/**
	 * Puts the account into the app state directly with a fresh server session, so a test starts
	 * logged in without using the login screen.
	 */
	private static void logIn(XlServer.User u) throws Exception {
		MyAppAplication.SetName(u.uid, false);
		MyAppAplication.setPno(u.pno, false);
		MyAppAplication.setPassword(u.pwd, false);
		MyAppAplication.setLoginDay(false);
		MyAppAplication.setsessionsid(Backend.server().newSession(u.uid), true);
	}

	/**
	 * Loads xlapp.dat from app-private storage as a Properties file. It throws if the file was
	 * never written.
	 */
	private static Properties saved() throws IOException {
		Properties p = new Properties();
		try (InputStream in = app().openFileInput("xlapp.dat")) {
			p.load(in);
		}
		return p;
	}

	/**
	 * Rewrites one key of xlapp.dat and keeps the rest. Tests call relaunch() afterwards so that
	 * the app reads the change.
	 */
	private static void keep(String key, String value) throws IOException {
		Properties p = saved();
		p.setProperty(key, value);
		try (OutputStream out = app().openFileOutput("xlapp.dat", Context.MODE_PRIVATE)) {
			p.store(out, "");
		}
	}

	private static String asset(String name) {
		return MyAppAplication.readFileAssets(name, app());
	}

	/**
	 * Moves the main Looper forward by ms of simulated time and runs the delayed posts that fall
	 * due in that span.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Creates, starts and resumes the screen, then lets waitMs of simulated time pass, such as the
	 * 1000 ms used with XlLoading.
	 */
	private static Activity open(Class<? extends Activity> cls, long waitMs) {
		Activity a = Robolectric.buildActivity(cls).setup().get();
		idle(waitMs);
		return a;
	}

	private static Activity fromMore(int entry) throws Exception {
		Activity more = open(MoreActivity.class, 0);
		more.findViewById(entry).performClick();
		return next(more);
	}

	/**
	 * Builds the screen named by the next Intent the given screen started, passing that Intent so
	 * its extras arrive. getNextStartedActivity also takes it off the queue.
	 */
	private static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("a screen started from " + from.getClass().getSimpleName(), i);
		Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static void assertNextIs(Activity from, Class<? extends Activity> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("a screen started from " + from.getClass().getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
	}

	private static void type(Activity a, int id, String s) {
		EditText e = a.findViewById(id);
		e.requestFocus();
		e.setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the view and checks the dialog it shows at once. */
	private static void click(Activity a, int id, String shows) {
		a.findViewById(id).performClick();
		assertEquals(shows, shown());
	}

	/**
	 * Returns null when no dialog exists, the latest one is dismissed, or it has no message, so a
	 * comparison only matches a dialog still on screen.
	 */
	private static String shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	private static void waitShown(String msg) throws InterruptedException {
		Backend.waitFor(msg, () -> msg.equals(shown()));
	}

	/**
	 * Presses the positive button of the latest dialog, then runs the main Looper so that the work
	 * its handler posts is done before the next step.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
