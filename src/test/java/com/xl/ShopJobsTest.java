/*
 * Robolectric tests of one's own page in MyXl: editing user info, opening a shop through
 * OpenShop_1 to OpenShop_4 (head picture, profile, voice and bank card), editing the shop profile,
 * head and voice uploads, the album's 40-picture limit and its deletions, and work-time settings.
 * setUp points the picture download and upload URLs at the XlServer and clears static state. It
 * also mounts external storage and gives every media source a 1000 ms duration. Screens started by
 * the code are awaited and popped by next(), built by open(), and handed back their results by
 * answer(). takePhoto feeds in the camera, gallery and crop results, and pick and type drive the
 * latest list or input dialog.
 */
package com.xl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.xl.stub.XlServer;

/** One's own page, editing one's info, opening a shop, editing one's shop profile. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
	/**
	 * The application whose started-activity queue next() reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private XlServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.server();
		// Both URLs are static, so each test points them at its own server.
		MainSubPage1.DOWN_PIC_URL = server.url() + "/pic";
		HttpUpload.XL_UPLOAD_URL = server.url() + "/upload";
		Tips.justRestered = 0;
		Tips.justOpenShop = 0;
		// my_shop_info is static and filled when the page loads; clearing it keeps album waits
		// from passing on a previous test's data.
		MyXl.my_shop_info = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each MediaPlayer source reports a 1000 ms duration with no preparation delay, so voice
		// playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Opening a shop sets this for the process (Tips); the other test classes start without it. */
	@After
	public void tearDown() {
		Tips.justOpenShop = 0;
	}

	/**
	 * Type "1" shows ViewUserInfo and hides cash-out on the second tab. Type "2" shows
	 * ViewShopInfo with the uid as its number, the voice and nick edit icons, and cash-out.
	 */
	@Test
	public void myPageShowsUserInfoOrOwnShopAndTheAccount() throws Exception {
		login("13970000101", "小明", "1");
		ActivityController<MyXl> user = myPage();
		ViewUserInfo info = (ViewUserInfo) current(user);
		Backend.waitFor("info loaded", () -> text(info, R.id.tel).equals("手机号:13970000101"));
		assertEquals("小明", row(info, R.id.nick));
		user.get().findViewById(R.id.main_page_button2).performClick();
		assertEquals(View.GONE, current(user).findViewById(R.id.cancash).getVisibility());

		XlServer.User shop = login("13970000102", "小店", "2");
		ActivityController<MyXl> own = myPage();
		ViewShopInfo page = (ViewShopInfo) current(own);
		Backend.waitFor("shop loaded", () -> text(page, R.id.xlnum).equals("想聊号:" + shop.uid));
		assertEquals("小店", row(page, R.id.nick));
		assertEquals("手机号:13970000102", text(page, R.id.tel));
		assertEquals(View.VISIBLE, page.findViewById(R.id.edit_voice).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.nick).findViewById(R.id.icon).getVisibility());
		own.get().findViewById(R.id.main_page_button2).performClick();
		assertEquals(View.VISIBLE, current(own).findViewById(R.id.cancash).getVisibility());
	}

	/**
	 * A refused save leaves both the button and the stored name unchanged; a successful one turns
	 * the button into 我要开店, which then opens the shop tip.
	 */
	@Test
	public void userInfoEditsAreSavedThenTheButtonOpensTheShopTip() throws Exception {
		XlServer.User u = login("13970000201", "阿花", "1");
		u.sex = 2;
		u.age = 25;
		// Chat time is call plus answer minutes: 65 + 10 = 75, shown as 1 hour 15 minutes.
		u.callTime = 65;
		u.ansTime = 10;
		ViewUserInfo info = (ViewUserInfo) current(myPage());
		Backend.waitFor("info loaded", () -> row(info, R.id.nick).equals("阿花"));
		assertEquals("女", row(info, R.id.sex));
		assertEquals("25", row(info, R.id.age));
		assertEquals("手机号:13970000201", text(info, R.id.tel));
		assertEquals("聊天时长:1小时15分", text(info, R.id.chattime));

		info.findViewById(R.id.nick).performClick();
		type("阿花花");
		info.findViewById(R.id.sex).performClick();
		// The sex dialog opens checked on index 1 for sex 2; index 0 is then saved as sex 1, since
		// sex is index + 1.
		assertEquals(1, pick(0));
		info.findViewById(R.id.age).performClick();
		// Age 25 opens checked on index 7 (age - 18); index 10 saves 28.
		assertEquals(7, pick(10));
		assertEquals("男", row(info, R.id.sex));
		Button save = (Button) info.findViewById(R.id.openshop);
		assertEquals("保存", save.getText());
		server.answerOnce("chg_info", "{\"ret\":1,\"retmsg\":\"资料格式错误\"}", false);
		save.performClick();
		Backend.waitFor("refused", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("资料格式错误", ShadowToast.getTextOfLatestToast());
		assertEquals("保存", save.getText());
		assertEquals("阿花", ViewUserInfo.name);
		save.performClick();
		Backend.waitFor("saved", () -> "我要开店".equals(save.getText().toString()));
		assertEquals("保存个人资料成功", ShadowToast.getTextOfLatestToast());
		assertEquals("阿花花", u.nick);
		assertEquals(1, u.sex);
		assertEquals(28, u.age);

		save.performClick();
		next(OpenShopTipActivity.class);
	}

	/**
	 * The shop is opened step by step: tip, head (camera, crop, upload), profile, voice, bank
	 * card, then the finish and main screen.
	 */
	@Test
	public void openingAShopTakesHeadInfoVoiceAndCard() throws Exception {
		XlServer.User u = login("13970000301", "", "1");
		ViewUserInfo info = (ViewUserInfo) current(myPage());
		Backend.waitFor("info loaded", () -> text(info, R.id.tel).equals("手机号:13970000301"));
		info.findViewById(R.id.openshop).performClick();
		OpenShopTipActivity tip = open(OpenShopTipActivity.class);
		tip.findViewById(R.id.sure_to_register).performClick();
		// Confirming the tip closes it and starts OpenShop_1.
		assertTrue(tip.isFinishing());

		OpenShop_1 s1 = open(OpenShop_1.class);
		s1.findViewById(R.id.next).performClick();
		assertEquals("亲，先设置一下头像吧(点击图片修改)", ShadowToast.getTextOfLatestToast());
		s1.findViewById(R.id.head).performClick();
		TakePhoto camera = open(TakePhoto.class);
		takePhoto(camera, 1, picture("head1.png", Color.RED));
		answer(s1, camera);
		Bitmap shown = ((BitmapDrawable) ((ImageView) s1.findViewById(R.id.head)).getDrawable()).getBitmap();
		// The shown head is the cropped bitmap, whose width takes the crop's outputX.
		assertEquals(ViewShopInfo.HEAD_W, shown.getWidth());	// as the crop cut it
		s1.findViewById(R.id.next).performClick();
		TakePhoto upload = open(TakePhoto.class);
		answer(s1, upload);
		// The upload runs in a second TakePhoto whose intent names the file; the server keeps it
		// under MD5.md5sum of that path plus .jpg, with identical bytes.
		File head = new File(upload.getIntent().getStringExtra("path"));
		assertEquals(MD5.md5sum(head.getPath()) + ".jpg", u.pic);
		assertArrayEquals(Files.readAllBytes(head.toPath()), server.file(u.pic));

		OpenShop_2 s2 = open(OpenShop_2.class);
		View next = s2.findViewById(R.id.next);
		// The checks run in order nick, sex, age, each with its own toast, before any request.
		next.performClick();
		assertEquals("请完善你的资料", ShadowToast.getTextOfLatestToast());
		s2.findViewById(R.id.nick).performClick();
		type("小店主");
		next.performClick();
		assertEquals("请选择你的性别！", ShadowToast.getTextOfLatestToast());
		s2.findViewById(R.id.sex).performClick();
		pick(1);
		next.performClick();
		assertEquals("请选择你的年龄！", ShadowToast.getTextOfLatestToast());
		s2.findViewById(R.id.age).performClick();
		// Sex index 1 saves 2 and age index 4 saves 22; the type row already shows 情感, which is
		// saved as 6.
		pick(4);
		assertEquals("情感", row(s2, R.id.usertype));
		server.answerOnce("chg_info", "{\"ret\":1,\"retmsg\":\"昵称已被使用\"}", false);
		next.performClick();
		Backend.waitFor("refused", () -> "昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
		// A refused save must start no screen, so VoiceRecord comes only from the second press.
		assertNull(shadowOf(app).peekNextStartedActivity());
		next.performClick();
		VoiceRecord voice = open(VoiceRecord.class);
		assertEquals("小店主", u.nick);
		assertEquals(2, u.sex);
		assertEquals(22, u.age);
		assertEquals(6, u.mtkType);	// 情感 in ShopInfo.mtk_type_id_array, where MainPage lists it
		byte[] said = record(voice);
		answer(s2, voice);
		assertArrayEquals(said, server.file(u.voc));

		OpenShop_3 s3 = open(OpenShop_3.class);
		enter(s3, R.id.name, "王小二");
		s3.findViewById(R.id.bank).performClick();
		pick(0);
		s3.findViewById(R.id.city).performClick();
		pick(0);
		pick(3);
		// City is province then city, saved as (province + 1) * 100 + city + 1, so picks 0 and 3
		// give site 104.
		assertEquals("北京-海淀区", row(s3, R.id.city));
		s3.findViewById(R.id.city).performClick();
		pick(1);	// another province, then back out of its cities
		// Cancelling the city dialog after choosing another province keeps the earlier city.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals("北京-海淀区", row(s3, R.id.city));
		enter(s3, R.id.card, "622202");
		s3.findViewById(R.id.finish).performClick();
		// A short card number is refused before submitting, so none is stored.
		assertEquals("银行卡提交后不可更改，请输入正确的银行卡卡号！", ShadowToast.getTextOfLatestToast());
		assertNull(u.card);
		enter(s3, R.id.card, "6222020200112233");
		s3.findViewById(R.id.finish).performClick();
		OpenShop_4 s4 = open(OpenShop_4.class);
		assertEquals("2", u.utype);
		assertEquals("王小二 GS 104 6222020200112233", u.cardName + " " + u.bank + " " + u.site + " " + u.card);

		s4.findViewById(R.id.finish).performClick();
		// Finishing stores type "2" locally and returns to XlMainActivity with CLEAR_TOP.
		assertEquals("2", MyAppAplication.getuser_type());
		Intent main = next(XlMainActivity.class);
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Robolectric.buildActivity(XlMainActivity.class, main).setup();
		// The new shop owner gets two tip dialogs in turn; tapping the second closes it and opens
		// no third.
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		first.findViewById(R.id.clickable).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		assertFalse(first.isShowing());
		assertTrue(second != first && second.isShowing());
		second.findViewById(R.id.clickable).performClick();
		idle();
		assertFalse(second.isShowing());
		assertEquals(second, ShadowDialog.getLatestDialog());
	}

	/**
	 * A plain intent without reqtype shows the later button; using it still makes the user a shop
	 * owner but stores no card.
	 */
	@Test
	public void openingAShopLaterLeavesTheCardUnset() throws Exception {
		XlServer.User u = login("13970000401", "晚点", "1");
		OpenShop_3 s3 = Robolectric.buildActivity(OpenShop_3.class, new Intent(app, OpenShop_3.class)).setup().get();
		s3.findViewById(R.id.later).performClick();
		open(OpenShop_4.class);
		assertEquals("2", u.utype);
		assertNull(u.card);
	}

	@Test
	public void shopProfileRowsAreSavedAndReopenOnTheirEntries() throws Exception {
		XlServer.User u = login("13970000501", "店家", "2");
		// Type 8 opens on entry 1 (找乐), and weight 60 on entry 30.
		u.mtkType = 8;
		u.wt = 60;
		ViewShopInfo page = (ViewShopInfo) current(myPage());
		Backend.waitFor("shop loaded", () -> row(page, R.id.weight).equals("60kg"));
		assertEquals("找乐", row(page, R.id.mtktype));

		page.findViewById(R.id.nick).performClick();
		type("新店家");
		// Each pair is a row and the entry to pick; pick returns the entry checked before,
		// recorded in before.
		int[][] picks = { { R.id.sex, 1 }, { R.id.age, 12 }, { R.id.mtktype, 2 }, { R.id.emotion, 1 },
				{ R.id.height, 20 }, { R.id.weight, 25 }, { R.id.dgree, 2 }, { R.id.income, 3 } };
		int[] before = new int[picks.length];
		for (int i = 0; i < picks.length; i++) {
			page.findViewById(picks[i][0]).performClick();
			before[i] = pick(picks[i][1]);
		}
		assertEquals(1, before[2]);		// 找乐
		assertEquals(30, before[5]);	// 60kg
		page.findViewById(R.id.work).performClick();
		type("教师");
		page.findViewById(R.id.hobby).performClick();
		type("读书");
		page.findViewById(R.id.live).performClick();
		pick(1);
		pick(2);
		// The live row uses the city scheme, so picks 1 and 2 give address 203.
		assertEquals("天津-南开区", row(page, R.id.live));
		page.findViewById(R.id.live).performClick();
		pick(3);	// another province, then back out of its cities
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals("保存", text(page, R.id.call_or_save_txt));
		server.answerOnce("chg_info", "{\"ret\":1,\"retmsg\":\"资料格式错误\"}", false);
		page.findViewById(R.id.call_or_save).performClick();
		Backend.waitFor("refused", () -> "资料格式错误".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.call_or_save).performClick();
		Backend.waitFor("saved", () -> "保存个人资料成功".equals(ShadowToast.getTextOfLatestToast()));
		// The saved values follow from the picks: sex index + 1, age 18 + 12 = 30, type 7,
		// marriage 2, height 150 + 20 = 170, weight 30 + 25 = 55, education 3, salary 4, address
		// 203.
		assertEquals("新店家 2 30 7 2 170 55 教师 3 4 203 读书", u.nick + " " + u.sex + " " + u.age + " " + u.mtkType
				+ " " + u.mari + " " + u.ht + " " + u.wt + " " + u.job + " " + u.edu + " " + u.salary + " "
				+ u.addr + " " + u.interest);

		page.findViewById(R.id.refresh).performClick();
		// The refresh button is shown again once the reload has finished.
		Backend.waitFor("reloaded", () -> page.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
		assertEquals("八卦", row(page, R.id.mtktype));
		assertEquals("55kg", row(page, R.id.weight));
		assertEquals("天津-南开区", row(page, R.id.live));
		page.findViewById(R.id.mtktype).performClick();
		// Reopened dialogs must be checked on the saved entries: index 2 for type and 25 for
		// weight.
		assertEquals(2, pick(2));
		page.findViewById(R.id.weight).performClick();
		assertEquals(25, pick(25));
	}

	@Test
	public void headPictureAndVoiceIntroAreUploadedAndSet() throws Exception {
		XlServer.User u = login("13970000601", "有声", "2");
		ActivityController<MyXl> host = myPage();
		ViewShopInfo page = (ViewShopInfo) current(host);
		Backend.waitFor("shop loaded", () -> row(page, R.id.nick).equals("有声"));
		ImageView head = (ImageView) page.findViewById(R.id.head_image);
		// The head image stays invisible until a head has been set.
		assertEquals(View.INVISIBLE, head.getVisibility());

		page.findViewById(R.id.head_background).performClick();
		TakePhoto take = open(TakePhoto.class);
		takePhoto(take, 1, picture("head2.png", Color.BLUE));
		// Results from the tab's screens are handed to the host MyXl, which is the activity that
		// started them.
		answer(host.get(), take);
		assertEquals("设置个人头像OK", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, head.getVisibility());
		assertNotNull(server.file(u.pic));
		// The stored picture must belong to this user.
		assertEquals(u.uid, server.fileOwner(u.pic));

		page.findViewById(R.id.edit_voice).performClick();
		VoiceRecord voice = open(VoiceRecord.class);
		byte[] said = record(voice);
		answer(host.get(), voice);
		assertEquals("设置声音介绍OK", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(said, server.file(u.voc));
		ImageView play = (ImageView) page.findViewById(R.id.play_voice);
		play.performClick();
		// Tapping play switches the icon to the playing drawable.
		assertEquals(R.drawable.playing, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The album is preloaded with 39 pictures, so one more fills it. After that the camera is
	 * refused, and deleting in ViewPhoto brings the count back to 39.
	 */
	@Test
	public void albumTakesPicturesUpToFortyAndDeletesInTheViewer() throws Exception {
		XlServer.User u = login("13970000701", "相册", "2");
		byte[] png = Files.readAllBytes(picture("p.png", Color.GRAY).toPath());
		for (int i = 0; i < 39; i++) {
			u.pics.add("p" + i + ".jpg");
			server.putFile("p" + i, png);
		}
		ActivityController<MyXl> host = myPage();
		ViewShopInfo page = (ViewShopInfo) current(host);
		AdapterView<?> gallery = (AdapterView<?>) page.findViewById(R.id.pic_list);
		// The last picture's cached file shows that all 39 were fetched.
		Backend.waitFor("album loaded", () -> ShopInfo.fileExist(MyXl.my_shop_info.getBigPicFn("p38.jpg")));
		assertEquals(39, gallery.getCount());

		page.findViewById(R.id.camera_icon).performClick();
		TakePhoto take = open(TakePhoto.class);
		// Source 0 takes the gallery path, which reads the picture path from the content cursor.
		takePhoto(take, 0, picture("album.png", Color.GREEN));
		answer(host.get(), take);
		assertEquals("添加图片OK", ShadowToast.getTextOfLatestToast());
		assertEquals(40, gallery.getCount());
		String added = u.pics.get(39);
		assertNotNull(server.file(added));

		page.findViewById(R.id.camera_icon).performClick();
		assertEquals("相册已满！上限40张，自恋无极限！", ShadowToast.getTextOfLatestToast());
		// The full album refuses before anything is started.
		assertNull(shadowOf(app).peekNextStartedActivity());

		// Entry 39 is the picture just added; option 2 of its menu opens the viewer.
		gallery.performItemClick(null, 39, 39);
		pick(2);	// 编辑相册
		ViewPhoto viewer = open(ViewPhoto.class);
		AdapterView<?> photos = (AdapterView<?>) viewer.findViewById(R.id.gallery);
		photos.performItemClick(null, 39, 39);
		pick(0);	// 删除该图片
		Backend.waitFor("deleted", () -> "删除相册成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(39, photos.getCount());
		assertFalse(u.pics.contains(added));
		assertEquals(39, u.pics.size());
	}

	/**
	 * Each picture has its own colour, so bytes fetched under a shifted name would differ from the
	 * server's copy. Deleting the first picture while the second is still downloading must not
	 * make later fetches land under the wrong names.
	 */
	@Test
	public void viewerFetchesEachPhotoUnderItsOwnNameWhileOneIsDeleted() throws Exception {
		XlServer.User u = login("13970000702", "相册二", "2");
		for (int i = 0; i < 6; i++) {
			u.pics.add("q" + i + ".jpg");
			server.putFile("q" + i, Files.readAllBytes(picture("q" + i + ".png", Color.rgb(i, 0, 0)).toPath()));
		}
		ViewShopInfo page = (ViewShopInfo) current(myPage());
		List<String> album = u.pics;
		Backend.waitFor("album loaded", () -> MyXl.my_shop_info != null
				&& album.stream().allMatch(p -> ShopInfo.fileExist(MyXl.my_shop_info.getBigPicFn(p))));
		for (String p : album) {
			// With the cache emptied, the viewer has to fetch every picture, one after another.
			new File(MyXl.my_shop_info.getBigPicFn(p)).delete();	// so the viewer fetches them one after another
		}
		// The server holds the reply for q1 until releaseFile, so the deletion happens while that
		// fetch is open.
		server.holdFile("q1");
		((AdapterView<?>) page.findViewById(R.id.pic_list)).performItemClick(null, 0, 0);
		pick(2);	// 编辑相册
		ViewPhoto viewer = open(ViewPhoto.class);
		Backend.waitFor("q0 fetched", () -> ShopInfo.fileExist(MyXl.my_shop_info.getBigPicFn("q0")));
		((AdapterView<?>) viewer.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		pick(0);	// 删除该图片, while q1 is fetched
		server.releaseFile();
		Backend.waitFor("deleted", () -> "删除相册成功".equals(ShadowToast.getTextOfLatestToast()));
		List<String> left = MyXl.my_shop_info.pic_list;
		assertEquals(5, left.size());
		Backend.waitFor("fetched", () -> left.stream().allMatch(p -> ShopInfo.fileExist(MyXl.my_shop_info.getBigPicFn(p))));
		for (String p : left) {
			// Each cached file must equal the server's file of the same name.
			assertArrayEquals(p, server.file(p), Files.readAllBytes(new File(MyXl.my_shop_info.getBigPicFn(p)).toPath()));
		}
	}

	/**
	 * Each radio button sends its own call_set type: 2 with an hourly set, 1 shown as 离线, 0 shown
	 * as 在线.
	 */
	@Test
	public void workTimeIsSentAsCallSetAndShownBack() throws Exception {
		XlServer.User u = login("13970000801", "营业", "2");
		ActivityController<MyXl> host = myPage();
		ViewShopInfo page = (ViewShopInfo) current(host);
		TextView status = (TextView) page.findViewById(R.id.status_title);
		Backend.waitFor("shop loaded", () -> row(page, R.id.nick).equals("营业"));
		assertEquals("在线", status.getText().toString());

		WorkTimeSet set = workTime(page, R.id.RadioButton3);
		set.findViewById(R.id.tv01).performClick();
		pick(8);
		// Picking 8 on the first slot sets the list's first value to 8, and the other slots keep
		// 24 and 0.
		saveWorkTime(host, set, "{\"type\":2,\"set\":[8,24,0,24,0,24,0,24,0,24,0,24,0,24]}", u);
		set = workTime(page, R.id.RadioButton2);
		// Reopening with another radio still shows the saved first slot as 8点.
		assertEquals("8点", text(set, R.id.tv01));
		saveWorkTime(host, set, "{\"type\":1,\"set\":[]}", u);
		assertEquals("离线", status.getText().toString());
		set = workTime(page, R.id.RadioButton1);
		saveWorkTime(host, set, "{\"type\":0,\"set\":[]}", u);
		assertEquals("在线", status.getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	private XlServer.User login(String pno, String nick, String utype) {
		// Unlike the money tests, the server record also gets the type, since the profile screens
		// read it from there.
		XlServer.User u = server.addUser(pno, "pw", nick);
		u.utype = utype;
		MyAppAplication.SetName(u.uid, false);
		MyAppAplication.setsessionsid(server.newSession(u.uid), false);
		MyAppAplication.setuser_type(utype, false);
		return u;
	}

	/** MyXl as its tab in XlMainActivity has it: with that host as its parent. */
	private static ActivityController<MyXl> myPage() {
		ActivityController<MyXl> c = Robolectric.buildActivity(MyXl.class);
		// The parent is set before setup so that MyXl is created under an XlMainActivity, as when
		// it is a tab; the parent itself is never set up.
		shadowOf((Activity) c.get()).setParent(Robolectric.buildActivity(XlMainActivity.class).get());
		return c.setup();
	}

	private static Activity current(ActivityController<MyXl> host) {
		return host.get().getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(Activity a, int id) {
		return ((TextView) a.findViewById(id).findViewById(R.id.content)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next(Class<?> cls) throws InterruptedException {
		// Waits for a start, then pops exactly one intent, which must be of cls; an unexpected
		// screen fails instead of being skipped.
		Backend.waitFor(cls.getSimpleName() + " opens", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private <T extends Activity> T open(Class<T> cls) throws InterruptedException {
		return Robolectric.buildActivity(cls, next(cls)).setup().get();
	}

	/** Taps entry index of the list dialog shown last; gives the entry it had checked. */
	private static int pick(int index) {
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Read before the click; it is ListView.INVALID_POSITION when nothing was checked.
		int checked = d.getListView().getCheckedItemPosition();
		shadowOf(d).clickOnItem(index);
		idle();
		return checked;
	}

	private static void type(String s) {
		// Fills the latest input dialog, whose view is the EditText itself, and presses OK.
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText et = (EditText) shadowOf(d).getView();
		et.requestFocus();
		et.setText(s);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void enter(Activity a, int id, String s) {
		EditText et = (EditText) a.findViewById(id);
		et.requestFocus();
		et.setText(s);
	}

	private File picture(String name, int color) throws Exception {
		// A 40x30 single-colour PNG in the cache directory, so different colours give different
		// file bytes.
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		File f = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** TakePhoto's source dialog (0 gallery, 1 camera), then the host's gallery or camera, then its crop. */
	private void takePhoto(TakePhoto take, int source, File pic) {
		pick(source);
		Intent req = shadowOf(app).getNextStartedActivity();
		Intent got = new Intent();
		if (source == 0) {
			assertEquals(Intent.ACTION_CHOOSER, req.getAction());
			// The gallery app answers with a picture from its own provider, the path not at column 1.
			Uri uri = Uri.parse("content://com.android.gallery3d.provider/picasa/item/" + pic.getName().hashCode());
			List<String> columns = Arrays.asList("_id", "_display_name", "_data", "_size");
			shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
				@Override
				public boolean moveToFirst() {
					return true;
				}

				@Override
				public int getColumnIndexOrThrow(String name) {
					return columns.indexOf(name);
				}

				@Override
				public String getString(int column) {
					return column == 2 ? pic.getPath() : column == 1 ? pic.getName() : "" + pic.length();
				}

				@Override
				public void close() {
				}
			});
			got.setData(uri);
		} else {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
			got.setData(Uri.fromFile(pic));
		}
		shadowOf(take).receiveResult(req, Activity.RESULT_OK, got);
		idle();
		// Either source must lead to a crop request; for the gallery it must point at the path
		// from _data.
		Intent crop = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		if (source == 0)
			assertEquals(pic.getPath(), crop.getData().getPath());	// the picked picture, by its _data column
		// The crop result is the picture scaled to the outputX and outputY the request asked for,
		// returned as the "data" extra.
		Bitmap cut = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.getData().getPath()),
				crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true);
		shadowOf(take).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cut));
		idle();
	}

	/** Hands the result of a finished screen back to the one that started it. */
	private static void answer(Activity caller, Activity done) throws InterruptedException {
		// Waits until the screen finishes, then passes its result code and intent to
		// onActivityResult of the caller.
		Backend.waitFor(done.getClass().getSimpleName() + " answers", done::isFinishing);
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** Records (the test speaks into the recorder's file), plays it, then submits it. */
	private static byte[] record(VoiceRecord rec) throws Exception {
		Button button = (Button) rec.findViewById(R.id.start_record);
		button.performClick();
		assertEquals("停止", button.getText());
		// nanoTime makes each recording's bytes unique, so the upload assertion cannot match an
		// older file.
		byte[] said = ("#!AMR\n" + System.nanoTime()).getBytes("UTF-8");
		// The bytes are written between start and stop, so the stopped recording holds exactly
		// them.
		Files.write(new File(rec.getFilesDir(), "iRecorder_.amr").toPath(), said);
		button.performClick();
		assertEquals("重录", button.getText());
		rec.findViewById(R.id.listen).performClick();
		// The second tap on listen stops the playback started by the first.
		rec.findViewById(R.id.listen).performClick();
		rec.findViewById(R.id.submit_voice).performClick();
		return said;
	}

	private WorkTimeSet workTime(ViewShopInfo page, int radio) throws InterruptedException {
		page.findViewById(R.id.status_title).performClick();
		WorkTimeSet set = open(WorkTimeSet.class);
		set.findViewById(radio).performClick();
		return set;
	}

	/** OK on the work-time screen, then back on one's page (the host pauses and resumes it). */
	private static void saveWorkTime(ActivityController<MyXl> host, WorkTimeSet set, String sent, XlServer.User u)
			throws InterruptedException {
		// The host is paused while WorkTimeSet saves and resumed afterwards, as when returning to
		// it; the status title is checked after this resume.
		host.pause();
		set.findViewById(R.id.btn_ok).performClick();
		Backend.waitFor("call_set saved", set::isFinishing);
		assertEquals(sent, u.callSet);
		host.resume();
	}
}
