/*
 * Robolectric tests for the settings activity. Each test builds the activity, seeds the
 * "WallpaperPrefs" shared preferences, opens one entry's dialog through click, moves its widgets,
 * presses a button through press, then reads back what the activity stored. Both helpers idle the
 * main looper after acting, so that work the dialog posts has run before the dialog or the
 * preferences are inspected.
 */
package valrarix.wavescape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
	/**
	 * The last key, pref_colordefault, is the reset entry rather than a stored value, which is why
	 * resetWritesEveryDefault copies all but the last element.
	 */
	private static final String[] KEYS = { "pref_shape", "pref_bgcolor", "pref_raycolor", "pref_speed",
			"pref_terspeed", "pref_raylength", "pref_raybrightness", "pref_colordefault" };

	private WallpaperSettings activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		prefs = activity.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
	}

	private AlertDialog click(String key) {
		Preference p = activity.getPreferenceScreen().findPreference(key);
		p.performClick(activity.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		// The reset test ignores this result, because its defaults are already written by the time
		// the click and the idle have returned, with no button pressed.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void screenOpensWithEveryEntry() {
		for (String key : KEYS) {
			assertNotNull(key, activity.getPreferenceScreen().findPreference(key));
		}
	}

	@Test
	public void colourEntryOpensPickerAndOkWritesColourString() {
		for (String key : new String[] { "pref_bgcolor", "pref_raycolor" }) {
			// The string is "r g b a". Its HSV value is the largest channel, 0.8, and its alpha is
			// 0.5, so the value and alpha bars, which run 0..100, must open at 80 and 50.
			prefs.edit().putString(key, "0.2 0.2 0.8 0.5").commit();
			AlertDialog dialog = click(key);
			SeekBar value = (SeekBar)dialog.findViewById(R.id.value);
			assertEquals(80, value.getProgress());
			assertEquals(50, ((SeekBar)dialog.findViewById(R.id.alpha)).getProgress());
			assertNotNull(dialog.findViewById(R.id.preview));
			((SeekBar)dialog.findViewById(R.id.hue)).setProgress(120);
			((SeekBar)dialog.findViewById(R.id.saturation)).setProgress(100);
			// Hue 120 at full saturation and full value is pure green. Because alpha is left
			// alone, OK should store "0 1 0 0.5".
			value.setProgress(100);
			press(dialog, DialogInterface.BUTTON_POSITIVE);

			String[] parts = prefs.getString(key, null).split(" ");
			float[] rgba = new float[parts.length];
			for (int i = 0; i < parts.length; i++) {
				rgba[i] = Float.parseFloat(parts[i]);
			}
			// The tolerance absorbs float rounding in the written string.
			assertArrayEquals(key, new float[] { 0, 1, 0, 0.5f }, rgba, 0.001f);
		}
	}

	@Test
	public void sliderEntriesOpenWithTheirBoundsAndOkWritesValue() {
		// Each row holds the key, the minimum, the maximum, the left label and the right label.
		Object[][] sliders = { { "pref_speed", 0, 10, "Low", "High" }, { "pref_terspeed", 0, 10, "Low", "High" },
				{ "pref_raylength", 1, 9, "Short", "Long" }, { "pref_raybrightness", 5, 15, "Low", "High" } };
		for (Object[] s : sliders) {
			String key = (String)s[0];
			int min = (Integer)s[1], max = (Integer)s[2];
			// "7" lies inside every range, including 5..15, so the centre label can show it
			// unchanged.
			prefs.edit().putString(key, "7").commit();
			AlertDialog dialog = click(key);
			SeekBar bar = (SeekBar)dialog.findViewById(R.id.SliderBar);
			// The bar runs 0..max-min and its progress is shifted by min. For example,
			// pref_raylength (1..9) gets a bar max of 8, and progress 8 stores "9".
			assertEquals(key, max - min, bar.getMax());
			assertEquals(key, "7", ((TextView)dialog.findViewById(R.id.SliderLabelCenter)).getText().toString());
			assertEquals(key, s[3], ((TextView)dialog.findViewById(R.id.SliderLabelLeft)).getText().toString());
			assertEquals(key, s[4], ((TextView)dialog.findViewById(R.id.SliderLabelRight)).getText().toString());
			bar.setProgress(bar.getMax());
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			assertEquals(key, String.valueOf(max), prefs.getString(key, null));
		}
	}

	@Test
	public void resetWritesEveryDefault() {
		// Drops pref_colordefault, which has no default of its own to compare against.
		String[] keys = Arrays.copyOf(KEYS, KEYS.length - 1);
		SharedPreferences.Editor e = prefs.edit();
		for (String key : keys) {
			e.putString(key, "changed");
		}
		e.commit();
		click("pref_colordefault");

		Resources res = activity.getResources();
		for (String key : keys) {
			// Each default is looked up as the string resource named key + "_default".
			int id = res.getIdentifier(key + "_default", "string", activity.getPackageName());
			assertEquals(key, res.getString(id), prefs.getString(key, null));
		}
	}

	@Test
	public void shapeListWritesTextureName() {
		AlertDialog dialog = click("pref_shape");
		// The list dismisses itself through a post to the dialog's window
		shadowOf(dialog).clickOnItem(3);
		ShadowLooper.idleMainLooper();

		String shape = prefs.getString("pref_shape", null);
		Resources res = activity.getResources();
		// Item 3 is the fourth entry. What gets stored is its file name from
		// array_shape_filenames, and that name must also resolve to a drawable.
		assertEquals("arc_blank", shape);
		assertTrue(Arrays.asList(res.getStringArray(R.array.array_shape_filenames)).contains(shape));
		assertNotEquals(0, res.getIdentifier(shape, "drawable", activity.getPackageName()));
	}

	@Test
	public void cancelledDialogLeavesValue() {
		// The seeded values differ from what the moved widgets would produce, so any write made on
		// cancel would show up.
		prefs.edit().putString("pref_speed", "3").putString("pref_raycolor", "1 0 0 1").commit();
		AlertDialog dialog = click("pref_speed");
		((SeekBar)dialog.findViewById(R.id.SliderBar)).setProgress(9);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		dialog = click("pref_raycolor");
		((SeekBar)dialog.findViewById(R.id.hue)).setProgress(200);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);

		assertEquals("3", prefs.getString("pref_speed", null));
		assertEquals("1 0 0 1", prefs.getString("pref_raycolor", null));
	}
}
