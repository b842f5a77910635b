/*
 * Settings screen whose colour and slider entries each open an OK/Cancel dialog. A listener reads
 * the stored string, or its default, through getGlobalPrefs and shows it on sliders. On OK it
 * writes the new value back through store; Cancel writes nothing. Colours go through HSV for the
 * sliders and back to RGB when stored, so rounding can change a stored colour a little.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * Settings screen of a wallpaper. Its colour and slider entries open dialogs that write their
 * values, as strings, into the preferences file that getGlobalPrefs gives.
 */
public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity {
	
	/**
	 * Every read and store calls this anew, so values round-trip only if it gives the same
	 * preferences file each time.
	 */
	protected abstract SharedPreferences getGlobalPrefs();
	
	private void store(String key, String value) {
		// commit writes before returning, and every value, numbers included, is kept as a string.
		getGlobalPrefs().edit().putString(key, value).commit();
	}
	
	private void showValueDialog(String title, View view, DialogInterface.OnClickListener onOk) {
		// Only the positive button has a listener, so cancelling just closes the dialog without
		// storing.
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, onOk)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	/** Opens the colour picker for the clicked entry; colours are stored as "r g b a", each 0..1. */
	protected class PrefButtonColorListener implements OnPreferenceClickListener {
		private final String defaultValue;
		private final String title;
		
		public PrefButtonColorListener(String defaultValue, String title) {
			this.defaultValue = defaultValue;
			this.title = title;
		}
		
		@Override
		public boolean onPreferenceClick(Preference p) {
			final String key = p.getKey();
			Vector4 rgba = new Vector4();
			rgba.set(getGlobalPrefs().getString(key, defaultValue), 0, 1);
			float[] hsv = new float[3];
			// Channels are scaled to 0..255 for RGBToHSV, which gives hue 0..360 and saturation
			// and value 0..1. For example, 0.5 0.25 0 becomes 128 64 0, which is hue 30,
			// saturation 1 and value about 0.5.
			Color.RGBToHSV(Math.round(rgba.x * 255), Math.round(rgba.y * 255), Math.round(rgba.z * 255), hsv);
			
			final View view = getLayoutInflater().inflate(R.layout.color_picker, null);
			final SeekBar hue = (SeekBar)view.findViewById(R.id.hue);
			final SeekBar saturation = (SeekBar)view.findViewById(R.id.saturation);
			final SeekBar value = (SeekBar)view.findViewById(R.id.value);
			final SeekBar alpha = (SeekBar)view.findViewById(R.id.alpha);
			final View preview = view.findViewById(R.id.preview);
			// The slider ranges follow that scale: hue in whole degrees, and saturation, value and
			// alpha in hundredths.
			hue.setMax(360);
			saturation.setMax(100);
			value.setMax(100);
			alpha.setMax(100);
			hue.setProgress(Math.round(hsv[0]));
			saturation.setProgress(Math.round(hsv[1] * 100));
			value.setProgress(Math.round(hsv[2] * 100));
			alpha.setProgress(Math.round(rgba.a * 100));
			
			OnSeekBarChangeListener update = new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Alpha progress 0..100 maps to 0..255 by integer division, so 50 gives 127.
					preview.setBackgroundColor(Color.HSVToColor(alpha.getProgress() * 255 / 100,
							new float[] { hue.getProgress(), saturation.getProgress() / 100f, value.getProgress() / 100f }));
				}
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			};
			hue.setOnSeekBarChangeListener(update);
			saturation.setOnSeekBarChangeListener(update);
			value.setOnSeekBarChangeListener(update);
			alpha.setOnSeekBarChangeListener(update);
			// Called once by hand so the preview shows the starting colour before any slider
			// moves.
			update.onProgressChanged(hue, hue.getProgress(), false);
			
			showValueDialog(title, view, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Built without alpha, since only the red, green and blue channels are read
					// from it and alpha comes from its own slider.
					int color = Color.HSVToColor(new float[] { hue.getProgress(),
							saturation.getProgress() / 100f, value.getProgress() / 100f });
					// Each channel is stored as a fraction of 255 and alpha in hundredths, in the
					// r g b a order the read above expects.
					store(key, Color.red(color) / 255f + " " + Color.green(color) / 255f + " "
							+ Color.blue(color) / 255f + " " + alpha.getProgress() / 100f);
				}
			});
			// Returning true marks the click as handled.
			return true;
		}
	}
	
	/** Opens a slider over min..max for the clicked entry; the value is stored as a whole number. */
	protected class PrefButtonSliderListener implements OnPreferenceClickListener {
		private final String title;
		private final String defaultValue;
		private final int min;
		private final int max;
		private final String lowLabel;
		private final String highLabel;
		
		public PrefButtonSliderListener(String title, String defaultValue, int min, int max,
				String lowLabel, String highLabel) {
			this.title = title;
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
			this.lowLabel = lowLabel;
			this.highLabel = highLabel;
		}
		
		@Override
		public boolean onPreferenceClick(Preference p) {
			final String key = p.getKey();
			View view = getLayoutInflater().inflate(R.layout.value_slider, null);
			final SeekBar bar = (SeekBar)view.findViewById(R.id.SliderBar);
			final TextView center = (TextView)view.findViewById(R.id.SliderLabelCenter);
			((TextView)view.findViewById(R.id.SliderLabelLeft)).setText(lowLabel);
			((TextView)view.findViewById(R.id.SliderLabelRight)).setText(highLabel);
			
			// SeekBar counts from 0, so its progress is the value less min
			bar.setMax(max - min);
			// The centre label shows min plus the progress, so min 5 with progress 3 shows 8.
			bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					center.setText(String.valueOf(min + progress));
				}
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			// The stored string is trimmed before parsing; a non-number throws
			// NumberFormatException out of the click.
			int current = Integer.parseInt(getGlobalPrefs().getString(key, defaultValue).trim());
			// SeekBar clamps the progress to 0..max-min, and the listener may not fire if the
			// progress is unchanged, so the label is set directly on the next line.
			bar.setProgress(current - min);
			center.setText(String.valueOf(min + bar.getProgress()));
			
			showValueDialog(title, view, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saved with the same min offset the label uses, so the stored value lies in
					// min..max.
					store(key, String.valueOf(min + bar.getProgress()));
				}
			});
			return true;
		}
	}
}
