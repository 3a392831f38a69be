package my.pk.Cpmsvh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// 設定画面 (JOBS.md の 9 から 12)
@RunWith(RobolectricTestRunner.class)
public class SubActivityTest extends LaunchedActivities {
	static String text(subActivity sub, int id) {
		return ((EditText) sub.findViewById(id)).getText().toString();
	}

	static boolean checked(subActivity sub, int id) {
		return ((CheckBox) sub.findViewById(id)).isChecked();
	}

	@Test
	public void settingsShowConfigOrMainScreenDefaults() throws Exception {
		CpmsvhActivity main = new CpmsvhActivity();
		subActivity sub = launch(subActivity.class, null);
		assertEquals(String.valueOf(main.gmvKand), text(sub, R.id.editText1));
		assertEquals(String.valueOf(main.bgHosei), text(sub, R.id.editText2));
		assertEquals(String.valueOf(main.shikiChi), text(sub, R.id.editText5));
		assertEquals(String.valueOf(main.bunkainou), text(sub, R.id.editText3));
		assertEquals(String.valueOf(main.guraMax), text(sub, R.id.editText6));
		assertEquals(main.fileNamae, text(sub, R.id.editText4));
		assertEquals(main.dataS.equals("1"), checked(sub, R.id.checkBox1));
		assertEquals(main.dataG.equals("1"), checked(sub, R.id.checkBox2));
		assertEquals(main.ichi.equals("1"), checked(sub, R.id.checkBox3));

		writeConfig("30", "5", "12000", "50", "2.5", "1", "log", "0", "1");
		sub = launch(subActivity.class, null);
		assertEquals("30", text(sub, R.id.editText1));
		assertEquals("5", text(sub, R.id.editText2));
		assertEquals("12000", text(sub, R.id.editText5));
		assertEquals("50", text(sub, R.id.editText3));
		assertEquals("2.5", text(sub, R.id.editText6));
		assertEquals("log", text(sub, R.id.editText4));
		assertTrue(checked(sub, R.id.checkBox1));
		assertFalse(checked(sub, R.id.checkBox2));
		assertTrue(checked(sub, R.id.checkBox3));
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
		assertTrue(sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(sub.isFinishing());
		controller.pause().stop().destroy();

		File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.ini");
		assertEquals("25\n10\n12000\n50\n2.5\n1\ngm\n0\n1", new String(Files.readAllBytes(config.toPath())));
		Intent restart = shadowOf(sub).getNextStartedActivity();
		CpmsvhActivity main = launch(CpmsvhActivity.class, restart);
		assertEquals(25, main.gmvKand);
		assertEquals(10, main.bgHosei);
		assertEquals(12000, main.shikiChi);
		assertEquals(50, main.bunkainou);
		assertEquals(2.5, main.guraMax, 0);
		assertEquals("gm", main.fileNamae);
		assertEquals("0", main.dataG);
		assertFalse(gps(main).getLocationUpdateListeners().isEmpty());

		// メニュー「戻って再起動」も同じく閉じて保存する
		subActivity menu = launch(subActivity.class, null);
		shadowOf(menu).clickMenuItem(10);
		assertTrue(menu.isFinishing());
	}

	static File testFile() {
		return new File(Environment.getExternalStorageDirectory(), "cpmsvh/test.txt");
	}

	// test.txt の場所にフォルダがあると書き込めない
	static void blockTestFile() {
		testFile().delete();
		assertTrue(testFile().mkdirs());
	}

	@Test
	public void writeMenuWritesShiftJisTestFile() throws Exception {
		subActivity sub = launch(subActivity.class, null);
		assertEquals("書込み", shadowOf(sub).getOptionsMenu().findItem(1).getTitle().toString());
		shadowOf(sub).clickMenuItem(1);
		assertEquals("テスト書込み１,テスト書込み２\nテスト書込み３\n",
				new String(Files.readAllBytes(testFile().toPath()), Charset.forName("Shift_JIS")));

		blockTestFile();
		shadowOf(sub).clickMenuItem(1);
		assertEquals("書き込めません" + testFile().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kakikomiButtonWritesTestFile() throws Exception {
		subActivity sub = launch(subActivity.class, null);
		ArrayList<View> buttons = new ArrayList<>();
		sub.getWindow().getDecorView().findViewsWithText(buttons, "テスト書込み", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, buttons.size());
		new File(Environment.getExternalStorageDirectory(), "cpmsvh").mkdirs();
		buttons.get(0).performClick();
		assertEquals("テスト書込み", new String(Files.readAllBytes(testFile().toPath())));

		blockTestFile();
		buttons.get(0).performClick();
		assertEquals("書き込めません" + testFile().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
	}
}
