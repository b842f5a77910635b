/*
 * Builds each activity with Robolectric, reads TextView text by id and clicks buttons, taking the
 * intent each click starts from the activity's shadow. It checks the texts shown, the intents
 * launched and that the close buttons finish the activity.
 */
package valrarix.wavescape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById( id )).getText().toString();
	}
	
	/**
	 * Returns null when the click starts no activity, as with the close buttons, where only
	 * isFinishing is checked.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById( id ).performClick();
		return shadowOf( activity ).getNextStartedActivity();
	}
	
	@Test
	public void howToShowsPaidTextOpensChooserAndCloses() {
		Activity activity = Robolectric.buildActivity( HowToActivity.class ).setup().get();
		assertEquals( "Thank you for buying Wavescape!", text( activity, R.id.howto_description ) );
		// The upgrade button is hidden, not just disabled.
		assertEquals( View.GONE, activity.findViewById( R.id.button_upgrade ).getVisibility() );
		
		// Taking the user to the chooser also shows a toast that says what to pick.
		assertEquals( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, click( activity, R.id.button_takeme ).getAction() );
		assertEquals( "Pick Wavescape from the list.", ShadowToast.getTextOfLatestToast() );
		
		click( activity, R.id.button_close );
		assertTrue( activity.isFinishing() );
	}
	
	@Test
	public void upsellShowsTextsOpensStoreAndCloses() {
		Activity activity = Robolectric.buildActivity( UpsellActivity.class ).setup().get();
		int[] views = { R.id.upsell_desc, R.id.upsell_bullet1, R.id.upsell_bullet2, R.id.upsell_bullet3,
				R.id.upsell_bullet4, R.id.upsell_bullet5 };
		int[] texts = { R.string.upsell_text1, R.string.upsell_text2, R.string.upsell_text3, R.string.upsell_text4,
				R.string.upsell_text5, R.string.upsell_text6 };
		// Each view shows the string at the same index in texts.
		for ( int i = 0; i < views.length; i++ ) {
			assertEquals( activity.getString( texts[i] ), text( activity, views[i] ) );
		}
		
		Intent store = click( activity, R.id.button_upgrade );
		assertEquals( Intent.ACTION_VIEW, store.getAction() );
		// The store intent views a market details URI for the package's id.
		assertEquals( Uri.parse( "market://details?id=valrarix.wavescape" ), store.getData() );
		
		click( activity, R.id.button_close );
		assertTrue( activity.isFinishing() );
	}
	
	@Test
	public void testActivityOpensSettings() {
		Activity activity = Robolectric.buildActivity( TestActivity.class ).setup().get();
		Intent settings = click( activity, R.id.button_settings );
		// The settings button starts WallpaperSettings by explicit component.
		assertEquals( WallpaperSettings.class.getName(), settings.getComponent().getClassName() );
	}
}
