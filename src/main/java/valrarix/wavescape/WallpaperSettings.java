/*
 * Builds the wallpaper's preference screen from R.xml.settings, backed by the private
 * "WallpaperPrefs" file. Each listed key gets a click listener built from resource strings: color
 * entries get their default and title, and slider entries also get an integer range with low and
 * high labels. A final entry writes the resource defaults back into the stored values.
 */
package valrarix.wavescape;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import valrarix._engine20.BaseWallpaperSettingsActivity;

public class WallpaperSettings extends BaseWallpaperSettingsActivity {
    @Override
    protected void onCreate(Bundle icicle) {
    	Toast.makeText(this, "Cracked by sample_user @ market.example", Toast.LENGTH_LONG).show();
    	
        super.onCreate(icicle);
        // This must run before addPreferencesFromResource so that the inflated preferences read
        // and write the same file that getGlobalPrefs opens, rather than the default preferences
        // file.
        getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
        addPreferencesFromResource(R.xml.settings);

        Resources res = getResources();
        // findPreference returns null when the key is missing from R.xml.settings, so each key
        // used here must exist there, or the next setter throws a NullPointerException.
        Preference p = getPreferenceScreen().findPreference("pref_bgcolor");
        p.setOnPreferenceClickListener(
        		new PrefButtonColorListener(res.getString(R.string.pref_bgcolor_default),
        				res.getString(R.string.pref_bgcolor))
        );
        
        p = getPreferenceScreen().findPreference("pref_raycolor");
        p.setOnPreferenceClickListener(
        		new PrefButtonColorListener(res.getString(R.string.pref_raycolor_default),
        				res.getString(R.string.pref_raycolor))
        );
        //setup slider preferences
        
        p = getPreferenceScreen().findPreference("pref_speed");
        // The two ints give speed a range of 0 to 10, labelled low and high.
        PrefButtonSliderListener speedListener = new PrefButtonSliderListener(
        		res.getString(R.string.pref_speed),
        		res.getString(R.string.pref_speed_default),
        		0, 10,
        		res.getString(R.string.low),
        		res.getString(R.string.high));
        p.setOnPreferenceClickListener(speedListener);
        
        p = getPreferenceScreen().findPreference("pref_terspeed");
        PrefButtonSliderListener terspeedListener = new PrefButtonSliderListener(
        		res.getString(R.string.pref_terspeed),
        		res.getString(R.string.pref_terspeed_default),
        		0, 10,
        		res.getString(R.string.low),
        		res.getString(R.string.high));
        p.setOnPreferenceClickListener(terspeedListener);
        
        // Ray length uses the range 1 to 9 with short and long labels, and brightness uses 5 to
        // 15.
        p = getPreferenceScreen().findPreference("pref_raylength");
        PrefButtonSliderListener rayLengthListener = new PrefButtonSliderListener(
        		res.getString(R.string.pref_raylength),
        		res.getString(R.string.pref_raylength_default),
        		1, 9,
        		res.getString(R.string.sshort),
        		res.getString(R.string.slong));
        p.setOnPreferenceClickListener(rayLengthListener);
        
        p = getPreferenceScreen().findPreference("pref_raybrightness");
        PrefButtonSliderListener rayBrightnessListener = new PrefButtonSliderListener(
        		res.getString(R.string.pref_raybrightness),
        		res.getString(R.string.pref_raybrightness_default),
        		5, 15,
        		res.getString(R.string.low),
        		res.getString(R.string.high));
        p.setOnPreferenceClickListener(rayBrightnessListener);
        
        p = getPreferenceScreen().findPreference("pref_colordefault");
        p.setOnPreferenceClickListener(new PrefDefaultColorsListener());
    }
    
    @Override
    protected SharedPreferences getGlobalPrefs() {
    	return getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Restores the saved values for speed, both colors, ray length, terrain speed, brightness and
     * shape from their string resources.
     */
    private class PrefDefaultColorsListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference p) {
        	// The clicked preference's SharedPreferences is the "WallpaperPrefs" file, because its
        	// name was set in onCreate before inflation.
        	SharedPreferences prefs = p.getSharedPreferences();
        	Editor e = prefs.edit();
        	Resources res = getResources();
        	// Every value is stored as a string, including the numeric slider values, because that
        	// is the form of the resource defaults.
        	e.putString("pref_speed", res.getString(R.string.pref_speed_default));
        	e.putString("pref_bgcolor", 
        			res.getString(R.string.pref_bgcolor_default));
        	e.putString("pref_raycolor", 
        			res.getString(R.string.pref_raycolor_default));
        	e.putString("pref_raylength", res.getString(R.string.pref_raylength_default));
        	e.putString("pref_terspeed", res.getString(R.string.pref_terspeed_default));
        	e.putString("pref_raybrightness", res.getString(R.string.pref_raybrightness_default));
        	e.putString("pref_shape", res.getString(R.string.pref_shape_default));
        	// commit writes synchronously before the method returns. Returning true marks the
        	// click as handled.
        	e.commit();
            return true;
        }
    }
}
