/*
 * Shared base for both screens' tests. It writes config.ini in the order subActivity saves it,
 * launches activities through Robolectric controllers that it keeps in a list, and destroys every
 * recorded controller after each test. Destroying a measuring screen also waits for its thread,
 * because isEnd is the only thing that stops that thread. The helpers read the measuring screen's
 * settings, its surface view and the shadow of its location manager.
 */
package my.pk.Cpmsvh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

// 両画面のテストが使う、起動と後始末と config.ini
abstract class LaunchedActivities {
	/**
	 * Every controller created through controller() is recorded here so that destroyAll can stop
	 * its thread later.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	/** subActivity が保存する順 (感度, 補正, 識別値, 分解能, グラフ最大値, 保存, ファイル名, グラフ, 位置) で config.ini を書く */
	static void writeConfig(String... lines) throws IOException {
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("config.ini", Context.MODE_PRIVATE)) {
			// Lines are joined with "\n" and no trailing newline is added. The bytes use the
			// platform default charset.
			out.write(String.join("\n", lines).getBytes());
		}
	}

	<T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller;
	}

	<T extends Activity> T launch(Class<T> type, Intent intent) {
		return controller(type, intent).get();
	}

	/** 画面を破棄し、isEnd で止まる描画スレッドの終わりを待つ */
	static void destroy(ActivityController<? extends Activity> controller) throws InterruptedException {
		// Skips controllers that a test has already destroyed, so destroyAll can call this a
		// second time.
		if (!controller.get().isDestroyed())
			controller.destroy();
		if (controller.get() instanceof CpmsvhActivity)
			view((CpmsvhActivity) controller.get()).mThread.join(2000);
	}

	// isEnd だけがスレッドを止めるので、起動した画面はすべて破棄する
	@After
	public void destroyAll() throws InterruptedException {
		for (ActivityController<? extends Activity> controller : controllers)
			destroy(controller);
	}

	/** 測定画面の設定値を config.ini の順に並べる */
	static List<String> settings(CpmsvhActivity main) {
		return Arrays.asList(String.valueOf(main.gmvKand), String.valueOf(main.bgHosei), String.valueOf(main.shikiChi),
				String.valueOf(main.bunkainou), String.valueOf(main.guraMax), main.dataS, main.fileNamae, main.dataG, main.ichi);
	}

	static CpmsvhActivity.MySurfaceView view(CpmsvhActivity activity) {
		// The content view of a measuring screen is expected to be a MySurfaceView. This cast
		// fails if it is not.
		return (CpmsvhActivity.MySurfaceView) shadowOf(activity).getContentView();
	}

	static ShadowLocationManager gps(CpmsvhActivity activity) {
		return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}
}
