package valrarix.stubs;

import android.content.Context;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.StandInEGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import valrarix.wavescape.WallpaperService;

/**
 * The start: the host's part, as the system would play it. Attaches the wallpaper on a phone-sized
 * screen, shows it, scrolls, touches, changes a setting, hides it and destroys it, printing the
 * engine's log and the frames drawn. Run with: mvn test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
	
	private static void report( String step ) {
		System.out.println( "== " + step + ": " + StandInEGL.swaps() + " frames swapped, draws by framebuffer "
				+ StandInGLES20.draws() );
	}
	
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		WallpaperHost host = new WallpaperHost( WallpaperService.class, false, 1080, 1920 );
		report( "attached" );
		host.setVisibility( true );
		Thread.sleep( 1000 );
		report( "shown for a second" );
		host.scroll( 1 );
		Thread.sleep( 500 );
		report( "scrolled to the last home screen" );
		host.touch( MotionEvent.ACTION_DOWN, 10000, 300, 900 );
		host.touch( MotionEvent.ACTION_MOVE, 10000, 320, 880 );
		host.touch( MotionEvent.ACTION_UP, 10000, 320, 880 );
		host.touch( MotionEvent.ACTION_DOWN, 10150, 320, 880 );
		host.touch( MotionEvent.ACTION_UP, 10150, 320, 880 );
		report( "touched and double-tapped" );
		host.service().getSharedPreferences( "WallpaperPrefs", Context.MODE_PRIVATE ).edit()
				.putString( "pref_shape", "circle_blank" ).commit();
		Thread.sleep( 500 );
		report( "shape set to circle_blank" );
		host.setVisibility( false );
		Thread.sleep( 500 );
		report( "hidden" );
		host.detach();
		host.destroy();
		report( "destroyed; GL textures left " + StandInGLES20.live( "texture" ).size() );
	}
}
