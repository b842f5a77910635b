/*
 * Shows an upsell screen. onCreate fills the upsell layout's description and five bullet views
 * from the subclass's fields. It then wires two buttons: one opens the store page of
 * FULL_VERSION_PACKAGE, the other closes the screen.
 */
package valrarix._engine20;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Offers the full version. The subclass sets the package and the texts before calling onCreate.
 */
public class BaseUpsellActivity extends Activity {
	
	/** Package of the full version, opened in the store */
	protected String FULL_VERSION_PACKAGE;
	
	/**
	 * Shown as given in the upsell_desc view.
	 */
	protected String description;
	protected String bullet1;
	protected String bullet2;
	protected String bullet3;
	protected String bullet4;
	protected String bullet5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		// The layout must be set before the findViewById calls below, which look up views inside
		// it.
		setContentView( R.layout.upsell );
		
		((TextView) findViewById( R.id.upsell_desc )).setText( description );
		((TextView) findViewById( R.id.upsell_bullet1 )).setText( bullet1 );
		((TextView) findViewById( R.id.upsell_bullet2 )).setText( bullet2 );
		((TextView) findViewById( R.id.upsell_bullet3 )).setText( bullet3 );
		((TextView) findViewById( R.id.upsell_bullet4 )).setText( bullet4 );
		((TextView) findViewById( R.id.upsell_bullet5 )).setText( bullet5 );
		
		findViewById( R.id.button_upgrade ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The store link is built on each press from the field's value at that moment.
				startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + FULL_VERSION_PACKAGE ) ) );
			}
		});
		
		findViewById( R.id.button_close ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Only finishes this activity; nothing is stored or returned.
				finish();
			}
		});
	}
}
