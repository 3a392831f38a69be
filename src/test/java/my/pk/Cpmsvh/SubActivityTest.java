/*
 * Robolectric tests for the settings screen. They check that the fields show config.ini or the
 * measuring screen's defaults, and that leaving the screen saves config.ini and restarts the
 * measuring screen with it. They also cover the test write to cpmsvh/test.txt on external storage,
 * through the menu and through the button. Write failures are forced by putting a directory at
 * that path.
 */
package my.pk.Cpmsvh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// 設定画面
@RunWith(RobolectricTestRunner.class)
public class SubActivityTest extends LaunchedActivities {
	/** 設定画面の表示を config.ini の順に並べる */
	static List<String> shown(subActivity sub) {
		List<String> shown = new ArrayList<>();
		// The ids are listed in config.ini order, not numeric order: editText5 holds the threshold
		// and editText3 the resolution.
		for (int id : new int[] {R.id.editText1, R.id.editText2, R.id.editText5, R.id.editText3, R.id.editText6,
				R.id.checkBox1, R.id.editText4, R.id.checkBox2, R.id.checkBox3}) {
			View view = sub.findViewById(id);
			// Checkboxes are mapped to "1" and "0" so they compare equal to the stored strings.
			shown.add(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "1" : "0") : ((EditText) view).getText().toString());
		}
		return shown;
	}

	@Test
	public void settingsShowConfigOrMainScreenDefaults() throws Exception {
		// A CpmsvhActivity that was never launched holds only its field initial values. These are
		// taken as the defaults the settings screen must show when no config.ini exists.
		assertEquals(settings(new CpmsvhActivity()), shown(launch(subActivity.class, null)));

		String[] config = {"30", "5", "12000", "50", "2.5", "1", "log", "0", "1"};
		writeConfig(config);
		assertEquals(Arrays.asList(config), shown(launch(subActivity.class, null)));

		// 途中で切れた config.ini は読めた行だけを表示する
		writeConfig("30", "5", "12000", "50", "2.5");
		// The missing lines show as unchecked boxes and an empty file name, not as defaults.
		assertEquals(Arrays.asList("30", "5", "12000", "50", "2.5", "0", "", "0", "0"), shown(launch(subActivity.class, null)));
	}

	@Test
	public void backSavesConfigAndRestartsMainScreenWithIt() throws Exception {
		ActivityController<subActivity> controller = controller(subActivity.class, null);
		subActivity sub = controller.get();
		((EditText) sub.findViewById(R.id.editText1)).setText("25");
		((EditText) sub.findViewById(R.id.editText2)).setText("10");
		((EditText) sub.findViewById(R.id.editText5)).setText("12000");
		((EditText) sub.findViewById(R.id.editText3)).setText("50");
		((EditText) sub.findViewById(R.id.editText6)).setText("2.5");
		((EditText) sub.findViewById(R.id.editText4)).setText("gm");
		((CheckBox) sub.findViewById(R.id.checkBox1)).setChecked(true);
		((CheckBox) sub.findViewById(R.id.checkBox3)).setChecked(true);
		// The back key's down event alone saves the config and finishes the screen.
		assertTrue(sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(sub.isFinishing());
		controller.pause().stop().destroy();

		File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.ini");
		// checkBox2 was left unchecked, so the graph value is "0", and checkBox3 set location to
		// "1".
		List<String> saved = Arrays.asList("25", "10", "12000", "50", "2.5", "1", "gm", "0", "1");
		assertEquals(String.join("\n", saved), new String(Files.readAllBytes(config.toPath())));
		// The intent subActivity started is the one used to relaunch the measuring screen, which
		// should pick up the saved values.
		CpmsvhActivity main = launch(CpmsvhActivity.class, shadowOf(sub).getNextStartedActivity());
		assertEquals(saved, settings(main));
		// The saved location setting takes effect, so the relaunched screen registers a GPS
		// listener.
		assertFalse(gps(main).getLocationUpdateListeners().isEmpty());

		// 回転で作り直すときは保存だけで、測定画面は起動しない
		controller(subActivity.class, null).recreate();
		assertNull(shadowOf(sub).getNextStartedActivity());

		// メニュー「戻って再起動」も同じく閉じて保存する
		subActivity menu = launch(subActivity.class, null);
		// Menu item 10 finishes the screen the same way the back key does.
		shadowOf(menu).clickMenuItem(10);
		assertTrue(menu.isFinishing());
	}

	static File testFile() {
		return new File(Environment.getExternalStorageDirectory(), "cpmsvh/test.txt");
	}

	// test.txt の場所にフォルダがあると書き込めない
	static void blockTestFile() {
		// The file is deleted first so that mkdirs can create a directory in its place and return
		// true.
		testFile().delete();
		assertTrue(testFile().mkdirs());
	}

	@Test
	public void writeMenuWritesShiftJisTestFile() throws Exception {
		subActivity sub = launch(subActivity.class, null);
		assertEquals("書込み", shadowOf(sub).getOptionsMenu().findItem(1).getTitle().toString());
		shadowOf(sub).clickMenuItem(1);
		// The menu write uses Shift_JIS and ends each line with "\n".
		assertEquals("テスト書込み１,テスト書込み２\nテスト書込み３\n",
				new String(Files.readAllBytes(testFile().toPath()), Charset.forName("Shift_JIS")));

		blockTestFile();
		shadowOf(sub).clickMenuItem(1);
		// A failed write shows a toast with the absolute path of the file.
		assertEquals("書き込めません" + testFile().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kakikomiButtonWritesTestFile() throws Exception {
		subActivity sub = launch(subActivity.class, null);
		ArrayList<View> buttons = new ArrayList<>();
		// The button is found by its visible text. Exactly one match is required, so the click
		// goes to the right view.
		sub.getWindow().getDecorView().findViewsWithText(buttons, "テスト書込み", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, buttons.size());
		// The folder is created here, so this test does not depend on an earlier write having
		// created it.
		new File(Environment.getExternalStorageDirectory(), "cpmsvh").mkdirs();
		buttons.get(0).performClick();
		// The button writes its own text, read back in the default charset.
		assertEquals("テスト書込み", new String(Files.readAllBytes(testFile().toPath())));

		blockTestFile();
		buttons.get(0).performClick();
		assertEquals("書き込めません" + testFile().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
	}
}
