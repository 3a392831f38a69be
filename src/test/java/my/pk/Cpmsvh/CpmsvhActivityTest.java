/*
 * Robolectric tests for the measuring screen. Each test writes config.ini, then either launches
 * the activity with its measuring thread running or stops that thread with launchStopped and calls
 * doDraw itself. The drawn output is captured by the Frame canvas as strings of text and line
 * coordinates, and assertions run against those strings. Tests that read sumOfTime,
 * mRawGeigerCount or mIsEffectiveData set those fields directly between frames. The CSV checks
 * read the day's file from external storage as Shift_JIS.
 */
package my.pk.Cpmsvh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

// 測定画面
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CpmsvhActivityTest extends LaunchedActivities {
	/** 起動して測定スレッドを止め、doDraw を直接呼べる状態にする */
	CpmsvhActivity launchStopped() throws InterruptedException {
		// setup() runs the activity up to the resumed state, so the measuring thread has already
		// started by this point.
		ActivityController<CpmsvhActivity> controller = controller(CpmsvhActivity.class, null);
		// Destroying sets isEnd and joins the thread. After that only the test thread calls
		// doDraw, so the fields the test sets can't be overwritten mid-frame. The controller stays
		// in the cleanup list, and destroyAll skips it because it is already destroyed.
		destroy(controller);
		return controller.get();
	}

	/** 描いた文字と線を記録する Canvas */
	static class Frame extends Canvas {
		/**
		 * Each string passed to drawText is stored in call order, so a test can check for a value
		 * without knowing its position on screen.
		 */
		final List<String> texts = new ArrayList<>();
		/**
		 * Lines are stored as "x1,y1,x2,y2" with each coordinate cast to int, which truncates. A
		 * 1.2 px bar end at 315 is therefore recorded as 316.
		 */
		final List<String> lines = new ArrayList<>();

		Frame() {
			// The bitmap is 480x720. With GraphicsMode NATIVE the super calls really draw into it,
			// so drawing code that fails in native graphics still fails here.
			super(Bitmap.createBitmap(480, 720, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
			lines.add((int) x1 + "," + (int) y1 + "," + (int) x2 + "," + (int) y2);
			super.drawLine(x1, y1, x2, y2, paint);
		}
	}

	/**
	 * Every call draws one frame on a fresh Frame. `count` is passed through to doDraw as the
	 * pulse count for that frame.
	 */
	static Frame draw(CpmsvhActivity activity, int count) {
		Frame frame = new Frame();
		view(activity).doDraw(frame, count);
		return frame;
	}

	@Test
	public void launcherOpensMeasuringScreenWithSavedSettings() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("my.pk.Cpmsvh");
		CpmsvhActivity defaults = launch(CpmsvhActivity.class, launcher);
		// With no config.ini present, the activity shows this toast and falls back to the defaults
		// asserted on the next lines.
		assertEquals("メニューボタンを押してパラメータを設定してください", ShadowToast.getTextOfLatestToast());
		assertNotNull(view(defaults));
		assertEquals(Arrays.asList("22", "0", "16000", "100", "1.5", "0", "μSVHData", "0", "0"), settings(defaults));

		ShadowToast.reset();
		String[] config = {"30", "5", "12000", "50", "2.5", "1", "log", "1", "0"};
		writeConfig(config);
		CpmsvhActivity saved = launch(CpmsvhActivity.class, launcher);
		// shownToastCount is 0 here because the reset above cleared the first launch's toast. A
		// complete config.ini shows no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList(config), settings(saved));

		// 途中で切れた config.ini: 数値が足りなければトーストと既定値、文字列が足りなくても描ける
		writeConfig("30", "5");
		// Only two lines are present, so the missing numeric values take the defaults and the
		// toast appears again.
		assertEquals(Arrays.asList("30", "5", "16000", "100", "1.5", "0", "μSVHData", "0", "0"), settings(launch(CpmsvhActivity.class, launcher)));
		assertEquals("メニューボタンを押してパラメータを設定してください", ShadowToast.getTextOfLatestToast());
		writeConfig("30", "5", "12000", "50", "2.5");
		// This config has all five numeric values but no string lines. The test passes as long as
		// drawing a frame does not throw.
		draw(launchStopped(), 0);
	}

	@Test
	public void pulsesAboveThresholdAreCountedOncePerResolution() throws Exception {
		// The threshold is 16000 and the resolution is 100 samples, as the pulse comments below
		// rely on.
		writeConfig("22", "0", "16000", "100", "1.5", "0", "log", "0", "0");
		// 最初の読み出しだけにパルスを入れ、あとは無音
		Set<AudioRecord> fed = ConcurrentHashMap.newKeySet();
		// Every AudioRecord gets a source that fills each read with silence. Only its first read,
		// detected by fed.add returning true, gets the four samples.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				Arrays.fill(data, offset, offset + size, (short) 0);
				if (fed.add(record)) {
					data[offset + 10] = 20000;		// 数える
					data[offset + 60] = 20000;		// 分解能 100 サンプル以内なので数えない
					data[offset + 200] = 16000;		// 識別値と同じなので数えない
					data[offset + 300] = 16001;		// 数える
				}
				return size;
			}
		});
		// Launching without launchStopped leaves the measuring thread reading from the source set
		// above.
		CpmsvhActivity activity = launch(CpmsvhActivity.class, null);
		// Waits up to 100 x 50 ms = 5 s for the first read to happen. The extra 300 ms then gives
		// the thread time to process that buffer.
		for (int i = 0; i < 100 && fed.isEmpty(); i++)
			Thread.sleep(50);
		Thread.sleep(300);
		// Index 10 is counted, 60 is within 100 samples of it, 200 is not above 16000, and 300 is
		// counted. That gives 2 counts.
		assertEquals(2, activity.mRawGeigerCount);
		assertEquals(20000, activity.mDebugSoundMax);
	}

	@Test
	public void frameShowsDoseFromCountBackgroundAndSensitivity() throws Exception {
		writeConfig("25", "60", "16000", "100", "1.5", "0", "log", "0", "0");
		CpmsvhActivity activity = launchStopped();

		// Simple モード: 30 秒で 330 カウント → 660 cpm - 60 = 600 cpm, 600/300*2.5
		activity.mIsEffectiveData = false;
		// The countdown value is set here and not derived by the test. The 30-second window in the
		// comment above comes with it.
		view(activity).mStartupCountDown = 60;
		Frame simple = draw(activity, 330);
		// Sensitivity 25 and correction 60 come from the config written above.
		assertTrue(simple.texts.toString(), simple.texts.containsAll(Arrays.asList("5.00", "600")));

		// Full モード: 直近 60 秒の 360 カウント - 60 = 300 cpm
		activity.mIsEffectiveData = true;
		activity.mRawGeigerCount = 1234;
		// The frame is expected to show "TotalTime : 10" for sumOfTime 20, so the displayed time
		// is half of sumOfTime.
		activity.sumOfTime = 20;
		Frame full = draw(activity, 360);
		// 360 counts minus the correction of 60 gives 300 cpm, shown as 300 and as a dose of 2.50.
		assertTrue(full.texts.toString(), full.texts.containsAll(Arrays.asList("2.50", "300", "TotalCount: 1234", "TotalTime : 10")));
		// 補正がカウントを上回れば 0
		assertTrue(draw(activity, 30).texts.contains("0.00"));

		// レベルバー: 識別値 16000/250 = 64 px、それを超えた分は赤で続ける
		activity.mDebugSoundMax = 20000;
		// The first line pair is the threshold mark: 16000/250 = 64 px, from 315 to 379. The sound
		// bar runs at y=155, and the overflow segment starts at 379 and ends at 315 + 20000/250 =
		// 395.
		Frame loud = draw(activity, 360);
		assertTrue(loud.lines.toString(), loud.lines.containsAll(Arrays.asList("315,115,379,115", "315,155,379,155", "379,155,395,155")));
		// ピークは毎フレーム 300 に戻る
		assertTrue(draw(activity, 360).lines.contains("315,155,316,155"));
	}

	@Test
	public void graphPlotsDoseOnlyWhenEnabled() throws Exception {
		// The graph maximum is 2.0, and the eighth value "1" turns the graph on.
		writeConfig("20", "0", "16000", "100", "2.0", "0", "log", "1", "0");
		CpmsvhActivity activity = launchStopped();
		activity.mIsEffectiveData = true;
		Frame frame = null;
		int[] counts = {0, 150, 300};		// 0, 1.00, 2.00 μSv/h
		// sumOfTime 0, 1 and 2 add one graph point per frame. The points are asserted on the last
		// frame only.
		for (int t = 0; t < counts.length; t++) {
			activity.sumOfTime = t;
			frame = draw(activity, counts[t]);
		}
		// The axis labels are asserted as text, and they only appear when the graph is on.
		assertTrue(frame.texts.toString(), frame.texts.containsAll(Arrays.asList("TIME(minute)", "0.0", "0.8", "2.0", "5")));
		// 0 は y=640、グラフ最大値は 340 px 上
		assertTrue(frame.lines.toString(), frame.lines.containsAll(Arrays.asList("58,640,58,470", "58,470,59,300")));

		// Turning dataG off between frames stops both the labels and the plot on the next frame.
		activity.dataG = "0";
		Frame off = draw(activity, 300);
		assertFalse(off.texts.contains("TIME(minute)"));
		// The segment from 1.00 at y=470 to 2.00 at y=300 is a 170 px step per 1.00, which matches
		// 340 px for the maximum of 2.0.
		assertFalse(off.lines.contains("58,470,59,300"));
	}

	static List<String> csvRows(String name) throws Exception {
		Calendar cal = Calendar.getInstance();
		// The name is the configured file name followed by year, month and day with no zero
		// padding. Calendar.MONTH counts from 0, hence the +1.
		File csv = new File(Environment.getExternalStorageDirectory(), "cpmsvh/" + name + cal.get(Calendar.YEAR)
				+ (cal.get(Calendar.MONTH) + 1) + cal.get(Calendar.DATE) + ".csv");
		// A missing file is returned as an empty list, so an assertion on the row count fails
		// instead of throwing.
		return csv.exists() ? Files.readAllLines(csv.toPath(), Charset.forName("Shift_JIS")) : new ArrayList<>();
	}

	@Test
	public void minuteFrameAppendsOneRowToDaysCsv() throws Exception {
		// Data saving is on, and the file name "線量" becomes the CSV prefix.
		writeConfig("20", "0", "16000", "100", "1.5", "1", "線量", "0", "0");
		CpmsvhActivity activity = launchStopped();
		activity.mIsEffectiveData = true;
		activity.mRawGeigerCount = 456;
		activity.sumOfTime = 240;
		draw(activity, 300);
		// Rows are written only when sumOfTime lands on a minute boundary. Here 240 and 360 write
		// rows, 241 does not, and 480 is skipped because saving is off.
		activity.sumOfTime = 241;		// 1 分の区切りでなければ書かない
		draw(activity, 300);
		activity.sumOfTime = 360;
		draw(activity, 150);
		activity.dataS = "0";			// 定時データ保存が切なら書かない
		activity.sumOfTime = 480;
		draw(activity, 150);

		// Two rows are expected, from 240 and 360. The column after the total count is 2 for 240
		// and 3 for 360, i.e. sumOfTime/120.
		List<String> rows = csvRows("線量");
		assertEquals(rows.toString(), 2, rows.size());
		Calendar cal = Calendar.getInstance();
		String date = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE);
		// The last two columns are 0.0,0.0 because no position was received in this test.
		assertTrue(rows.get(0), rows.get(0).matches(date + ",\\d+:\\d+,2\\.00,300,456,2,0\\.0,0\\.0"));
		assertTrue(rows.get(1), rows.get(1).matches(date + ",\\d+:\\d+,1\\.00,150,456,3,0\\.0,0\\.0"));
	}

	@Test
	public void gpsFollowsScreenAndPositionReachesScreenAndCsv() throws Exception {
		// The last value "1" turns location on, so setup registers the activity as a GPS listener.
		writeConfig("20", "0", "16000", "100", "1.5", "1", "gps", "0", "1");
		ActivityController<CpmsvhActivity> controller = controller(CpmsvhActivity.class, null);
		CpmsvhActivity activity = controller.get();
		ShadowLocationManager gps = gps(activity);
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.681236);
		location.setLongitude(139.767125);
		// Delivery is queued, so the main looper has to be idled before the activity sees the fix.
		gps.simulateLocation(location);
		shadowOf(activity.getMainLooper()).idle();
		// Pausing removes the listener, so GPS updates follow the screen's visibility.
		controller.pause();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());

		destroy(controller);
		activity.mIsEffectiveData = true;
		activity.sumOfTime = 120;
		// sumOfTime 120 is a minute boundary, so this frame both shows the position and appends a
		// CSV row that ends with it.
		Frame frame = draw(activity, 0);
		assertTrue(frame.texts.toString(), frame.texts.containsAll(Arrays.asList("緯度: 35.681236", "経度: 139.767125")));
		assertTrue(csvRows("gps").get(0).endsWith(",35.681236,139.767125"));

		// 位置情報取得が切なら GPS は使わない
		writeConfig("20", "0", "16000", "100", "1.5", "0", "gps", "0", "0");
		// With location off, no listener is registered even though the screen is resumed.
		assertTrue(gps(launch(CpmsvhActivity.class, null)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void menuSwitchesToSettingsOrCloses() throws Exception {
		CpmsvhActivity activity = launch(CpmsvhActivity.class, null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("設定画面に切替", menu.findItem(CpmsvhActivity.INTENT_ID).getTitle().toString());
		assertEquals("終了", menu.findItem(1).getTitle().toString());

		// Switching to settings sets isEnd, which stops the measuring thread, then finishes the
		// activity and starts subActivity.
		shadowOf(activity).clickMenuItem(CpmsvhActivity.INTENT_ID);
		assertTrue(activity.isEnd);
		assertTrue(activity.isFinishing());
		assertEquals(subActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		CpmsvhActivity closing = launch(CpmsvhActivity.class, null);
		// Item 1 finishes the activity without starting another one.
		shadowOf(closing).clickMenuItem(1);
		assertTrue(closing.isFinishing());
		assertNull(shadowOf(closing).getNextStartedActivity());
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		CpmsvhActivity activity = launch(CpmsvhActivity.class, null);
		// Both the down and up events are consumed. The confirmation dialog appears after the down
		// event, which is why the second attempt below sends only ACTION_DOWN.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了しますか?", shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.ic_launcher, shadowOf(dialog).getIconId());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button handler runs through the main looper, so the looper is idled before checking
		// isFinishing.
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
