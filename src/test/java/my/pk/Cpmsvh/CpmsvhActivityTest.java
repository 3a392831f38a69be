package my.pk.Cpmsvh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// 測定画面 (JOBS.md の 1, 7, 8)
@RunWith(RobolectricTestRunner.class)
public class CpmsvhActivityTest extends LaunchedActivities {
	@Test
	public void launcherOpensMeasuringScreenWithSavedSettings() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("my.pk.Cpmsvh");
		CpmsvhActivity defaults = launch(CpmsvhActivity.class, launcher);
		assertEquals("メニューボタンを押してパラメータを設定してください", ShadowToast.getTextOfLatestToast());
		assertNotNull(view(defaults));
		assertEquals(22, defaults.gmvKand);
		assertEquals(16000, defaults.shikiChi);
		assertEquals("μSVHData", defaults.fileNamae);
		assertEquals("0", defaults.ichi);

		ShadowToast.reset();
		writeConfig("30", "5", "12000", "50", "2.5", "1", "log", "1", "0");
		CpmsvhActivity saved = launch(CpmsvhActivity.class, launcher);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(30, saved.gmvKand);
		assertEquals(5, saved.bgHosei);
		assertEquals(12000, saved.shikiChi);
		assertEquals(50, saved.bunkainou);
		assertEquals(2.5, saved.guraMax, 0);
		assertEquals("1", saved.dataS);
		assertEquals("log", saved.fileNamae);
		assertEquals("1", saved.dataG);
		assertEquals("0", saved.ichi);
	}

	@Test
	public void menuSwitchesToSettingsOrCloses() throws Exception {
		CpmsvhActivity activity = launch(CpmsvhActivity.class, null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("設定画面に切替", menu.findItem(CpmsvhActivity.INTENT_ID).getTitle().toString());
		assertEquals("終了", menu.findItem(1).getTitle().toString());

		shadowOf(activity).clickMenuItem(CpmsvhActivity.INTENT_ID);
		assertTrue(activity.isEnd);
		assertTrue(activity.isFinishing());
		assertEquals(subActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		CpmsvhActivity closing = launch(CpmsvhActivity.class, null);
		shadowOf(closing).clickMenuItem(1);
		assertTrue(closing.isFinishing());
		assertNull(shadowOf(closing).getNextStartedActivity());
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		CpmsvhActivity activity = launch(CpmsvhActivity.class, null);
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了しますか?", shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.ic_launcher, shadowOf(dialog).getIconId());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
