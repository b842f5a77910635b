/*
 * Shows the test layout, whose settings button opens the activity class that a subclass returns
 * from getSettingsClass.
 */
package valrarix._engine20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A screen for trying the wallpaper, with a button to its settings.
 */
public abstract class BaseWallpaperTestActivity extends Activity {
	
	protected abstract BaseWallpaperRenderer createRenderer();
	
	protected abstract Class<?> getSettingsClass();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.testactivitylayout );
		
		findViewById( R.id.button_settings ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The settings class is asked for on each press.
				startActivity( new Intent( BaseWallpaperTestActivity.this, getSettingsClass() ) );
			}
		});
	}
}
