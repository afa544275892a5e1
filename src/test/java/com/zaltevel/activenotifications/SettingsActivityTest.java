/*
 * Launches the settings activity under Robolectric with native graphics and collects every
 * visible, non-empty text in its window. It checks the drawer, the settings fragment and one
 * title, then renders the decor view into a PNG. collectTexts walks the view tree depth first, so
 * the printed list follows the layout's child order.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The launcher screen; also the README's start command, which prints its texts and saves a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

	@Test
	public void launcherShowsDrawerAndSettingsList() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("Screen texts: " + texts);

		ListView drawer = (ListView) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		// Seven drawer rows; the other tests click rows 0, 1, 2, 5 and 6 of this list.
		assertEquals(7, drawer.getAdapter().getCount());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SettingsActivity.FRAGMENT_TAG_SETTINGS));
		assertTrue(texts.contains(activity.getString(R.string.settings_enabled_title)));

		// The decor view's size comes from the layout that setup() ran; a zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the FileOutputStream constructor throws.
		File png = new File("target/settings-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void collectTexts(View view, List<String> texts) {
		// isShown also fails when an ancestor is hidden, so texts in collapsed parts of the tree
		// are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
