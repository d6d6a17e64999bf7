/*
 * Drives the main screen under Robolectric, setting the coin balance on DianJinPlatform and
 * checking the app's preferences file named after the package. In that file "0", "1" and "2" mark
 * bought features, "times" counts free plays, and "width"/"high" hold the screen size. Each click
 * or dialog press idles the main looper, so work the activity posts has run before the assertions.
 * The static helpers are also used by FCRomWebTest.
 */
package xy.fc.fcfsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidemu.GameMainActivity;
import com.mobclick.android.MobclickAgent;
import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.OfferBanner;
import com.nd.dianjin.listener.AppActivatedListener;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("xy.fc.fcfsb", Context.MODE_PRIVATE);
	}

	private void start(float coins) {
		DianJinPlatform.setBalance(coins);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	static void idle() {
		// Runs every task queued on the main looper, including callbacks and toasts posted during
		// a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private boolean checked(int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	private String coinText() {
		return ((TextView) activity.findViewById(R.id.youxijuan)).getText().toString();
	}

	static AlertDialog dialog() {
		// Returns the newest dialog in the test, so after a press that opens a second dialog it
		// returns that new one.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static int offerWallCalls() {
		// showOfferWall logs one line under this tag for each call, so the number of log entries
		// equals the number of offer-wall calls.
		return ShadowLog.getLogsForTag("DianJinPlatform").size();
	}

	private void pressBack() {
		// Both down and up events are dispatched, so the back handling is triggered whichever of
		// the two it reacts to.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private String nextStarted() {
		// Each call takes the next started intent off the queue, and null means no activity was
		// started since the last check.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void mainScreenOpensWithBannerBoxesAndBalance() {
		start(0);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(prefs().getInt("width", 0) > 0);
		// The stored width is at most the stored height, meaning the size is saved in portrait
		// order.
		assertTrue(prefs().getInt("width", 0) <= prefs().getInt("high", 0));
		LinearLayout ads = (LinearLayout) activity.findViewById(R.id.ad_container);
		assertTrue(ads.getChildAt(0) instanceof OfferBanner);
		assertFalse(checked(R.id.jihuo) || checked(R.id.quguanggao) || checked(R.id.quanbu));
		assertEquals("游戏币:0.0", coinText());
	}

	@Test
	public void boughtFeaturesShowAndAdsStayAway() {
		prefs().edit().putBoolean("1", true).putBoolean("2", true).commit();
		start(0);
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ad_container)).getChildCount());
		assertTrue(!checked(R.id.jihuo) && checked(R.id.quguanggao) && checked(R.id.quanbu));

		// With features bought, confirming exit finishes the activity without opening the offer
		// wall.
		pressBack();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, offerWallCalls());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void threeFreePlaysThenActivationForCoins() throws Exception {
		start(50);
		File rom = new File("/sdcard/fcroms/" + activity.getString(R.string.app_label) + ".nes");
		// The ROM is deleted first so that the length check below measures a copy made during this
		// test.
		rom.delete();
		for (int play = 1; play <= 3; play++) {
			click(R.id.startbutton);
			assertEquals(GameMainActivity.class.getName(), nextStarted());
			assertEquals(play, prefs().getInt("times", 0));
		}
		// The copied file's length must equal the size of the asset it was copied from.
		assertEquals(activity.getAssets().open("fsb.nes").available(), rom.length());

		// The fourth play is refused: no activity starts, and the dialog names the 50-coin
		// activation price.
		click(R.id.startbutton);
		assertNull(nextStarted());
		assertTrue(message(dialog()).contains("开启只需50游戏币"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(checked(R.id.jihuo) && !checked(R.id.quguanggao));
		// 50 - 50 leaves the balance at 0.0.
		assertEquals("游戏币:0.0", coinText());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("消费成功消费动作号为:"));

		click(R.id.startbutton);
		assertEquals(GameMainActivity.class.getName(), nextStarted());
		// Once activated, plays no longer count, so "times" stays at 3.
		assertEquals(3, prefs().getInt("times", 0));
	}

	@Test
	public void fullVersionCosts90AndAlsoActivatesAndRemovesAds() {
		start(90);
		click(R.id.quanbu);
		// The box stays unchecked until payment succeeds; 90 coins covers the price and sets all
		// three features.
		assertFalse(checked(R.id.quanbu));
		assertTrue(message(dialog()).contains("开启需要90游戏币"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(checked(R.id.jihuo) && checked(R.id.quguanggao) && checked(R.id.quanbu));
		assertTrue(prefs().getBoolean("0", false) && prefs().getBoolean("1", false) && prefs().getBoolean("2", false));
		assertEquals("游戏币:0.0", coinText());
	}

	@Test
	public void shortOfCoinsTheFailureDialogOpensTheOfferWall() {
		start(0);
		click(R.id.quguanggao);
		// With 0 coins the first press gets code 6002, which brings up the failure dialog;
		// pressing that dialog's button opens the offer wall.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("开启失败,您的游戏币不足", message(dialog()));
		assertFalse(checked(R.id.quguanggao) || prefs().getBoolean("1", false));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, offerWallCalls());
	}

	@Test
	public void getCoinsButtonOpensTheOfferWall() {
		start(0);
		click(R.id.getyouxijuanbutton);
		assertEquals(1, offerWallCalls());
	}

	@Test
	public void exitButtonOpensTheWebPageOnlyWhenOnlineParameterSaysPay() {
		start(0);
		// Without an "xyn1" online parameter, exit opens the offer wall and starts nothing. Once
		// "xyn1" is "pay", exit starts the web page and the wall count stays at 1.
		click(R.id.exitbutton);
		assertEquals(1, offerWallCalls());
		assertNull(nextStarted());

		activity.getSharedPreferences(MobclickAgent.CONFIG_FILE, Context.MODE_PRIVATE).edit().putString("xyn1", "pay").commit();
		click(R.id.exitbutton);
		assertEquals(FCRomWeb.class.getName(), nextStarted());
		assertEquals(1, offerWallCalls());
	}

	@Test
	public void moreGamesOpensTheWebPage() {
		start(0);
		click(R.id.morebutton);
		assertEquals(FCRomWeb.class.getName(), nextStarted());
	}

	@Test
	public void backKeyAsksThenOffersTheWallAndCloses() {
		start(0);
		pressBack();
		assertEquals(activity.getString(R.string.leavemes), message(dialog()));
		// The neutral button only closes the dialog and leaves the activity running.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog().isShowing() || activity.isFinishing());

		pressBack();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, offerWallCalls());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appActivatedRewardIsToasted() {
		start(0);
		// Nothing fires this listener on its own, so the test pulls the registered one out of the
		// platform's static field and calls it directly.
		AppActivatedListener listener = ReflectionHelpers.getStaticField(DianJinPlatform.class, "appActivatedListener");
		// As asserted below, code 7 with 3f shows "3.0", code 8 with null shows "0", and code 1
		// shows the error text.
		listener.onAppActivatedResponse(7, 3f);
		assertEquals("奖励游戏币:3.0", ShadowToast.getTextOfLatestToast());
		listener.onAppActivatedResponse(8, null);
		assertEquals("奖励游戏币:0", ShadowToast.getTextOfLatestToast());
		listener.onAppActivatedResponse(1, null);
		assertEquals("奖励游戏币:ERROR", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void giftDateIsKeptAndDaysAreCountedAcrossYears() throws Exception {
		start(0);
		assertEquals("2013-06-12", activity.getLastGetGiftDate());
		activity.setLastGetGiftDate("2014-01-02");
		assertEquals("2014-01-02", activity.getLastGetGiftDate());
		// Counts whole days between the two dates. Across a year boundary the total is 1 day into
		// the next year, 365 through that year, and 2 more: 368.
		assertEquals(8, MainActivity.getDaysBetween("2013-06-12", "2013-06-20"));
		assertEquals(368, MainActivity.getDaysBetween("2012-12-31", "2014-01-03"));
	}
}
