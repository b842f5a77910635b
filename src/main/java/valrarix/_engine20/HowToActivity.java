package valrarix._engine20;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Tells how to set the wallpaper. The subclass sets the fields below before calling onCreate.
 */
public class HowToActivity extends Activity {
	
	/** Package of the full version, opened in the store from a free build */
	protected String FULL_VERSION_PACKAGE;
	
	/** True in a free build: its text, and a button to the full version */
	protected boolean IS_FREE_VERSION;
	
	/** String resource id of the app's name */
	protected int APP_NAME;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.howto );
		
		final String appName = getString( APP_NAME );
		((TextView) findViewById( R.id.howto_description )).setText(
				getString( IS_FREE_VERSION ? R.string.howto_text1 : R.string.howto_text1_paid, appName ) );
		
		findViewById( R.id.button_takeme ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText( HowToActivity.this, getString( R.string.howto_toast1 ) + " " + appName
						+ " " + getString( R.string.howto_toast2 ), Toast.LENGTH_LONG ).show();
				startActivity( new Intent( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER ) );
			}
		});
		
		View upgrade = findViewById( R.id.button_upgrade );
		upgrade.setVisibility( IS_FREE_VERSION ? View.VISIBLE : View.GONE );
		upgrade.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + FULL_VERSION_PACKAGE ) ) );
			}
		});
		
		findViewById( R.id.button_close ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
