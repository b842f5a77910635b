/*
 * Drives the real WallpaperService through WallpaperHost, which runs its renderer on its own
 * thread, and counts frames by StandInEGL's swap count. TouchRecorder is installed as a
 * Robolectric shadow of IsolatedRenderer, so the touch calls that reach the renderer are recorded
 * as words in one shared builder. The tests cover drawing, pausing on hide, freeing on detach and
 * destroy, recovery from a lost context, scrolling, touch gestures and preference changes.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Map;

import javax.microedition.khronos.egl.StandInEGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import valrarix.stubs.StandInGLES20;
import valrarix.stubs.WallpaperHost;
import valrarix.wavescape.IsolatedRenderer;
import valrarix.wavescape.WallpaperService;

/** The wallpaper as the framework drives it, through WallpaperHost. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "valrarix.wavescape", shadows = WallpaperServiceTest.TouchRecorder.class)
public class WallpaperServiceTest {
	
	/** Records what reaches the renderer's (empty) touch handlers. */
	@Implements(IsolatedRenderer.class)
	public static class TouchRecorder {
		/**
		 * Static, so every shadow instance writes to the same record; the touch test clears it
		 * before it starts.
		 */
		static final StringBuilder calls = new StringBuilder();
		
		@Implementation
		public void onTouch( float x, float y ) {
			calls.append( "touch " );
		}
		
		@Implementation
		public void onTouchStop() {
			calls.append( "stop " );
		}
		
		@Implementation
		public void onDoubleTap() {
			calls.append( "double " );
		}
	}
	
	private WallpaperHost host;
	
	@Before
	public void resetDriver() {
		StandInGLES20.reset();
	}
	
	/**
	 * Makes a 720x1280 surface visible and returns the renderer only after three frames, so it has
	 * finished setting up.
	 */
	private IsolatedRenderer show( boolean preview ) throws Exception {
		host = new WallpaperHost( WallpaperService.class, preview, 720, 1280 );
		host.setVisibility( true );
		assertTrue( framesDrawn( 3 ) );
		return ((WallpaperService) host.service()).renderer;
	}
	
	private static boolean framesDrawn( int frames ) throws InterruptedException {
		// The baseline is taken first, so that only swaps made after the call count toward frames.
		int swaps = StandInEGL.swaps();
		return WallpaperHost.waitFor( () -> StandInEGL.swaps() >= swaps + frames );
	}
	
	/** Hides the wallpaper and waits until the renderer thread waits in its pause. */
	private void hide() throws Exception {
		host.setVisibility( false );
		// WAITING means the thread is blocked in a wait with no timeout, as opposed to sleeping or
		// drawing.
		RendererThread thread = ReflectionHelpers.getField( host.service(), "rendererThread" );
		assertTrue( WallpaperHost.waitFor( () -> thread.getState() == Thread.State.WAITING ) );
	}
	
	@After
	public void destroy() {
		// The tests that destroy the host themselves set it to null, so it is never destroyed
		// twice.
		if ( host != null ) {
			host.destroy();
		}
	}
	
	@Test
	public void shownEngineDrawsTheThreePasses() throws Exception {
		IsolatedRenderer renderer = show( false );
		// occlusion into one framebuffer, rays into another, then the composite onto the window
		Map<Integer, Integer> draws = StandInGLES20.draws();
		// Three targets: two offscreen framebuffers plus 0.
		assertEquals( draws.keySet().toString(), 3, draws.size() );
		assertTrue( draws.containsKey( 0 ) );
		// Each non-zero framebuffer drawn into must still be live.
		assertTrue( StandInGLES20.live( "framebuffer" ).containsAll( draws.keySet().stream().filter( fb -> fb != 0 ).toList() ) );
		assertEquals( 720, renderer.surfaceWidth() );
	}
	
	@Test
	public void hidingPausesAndShowingResumes() throws Exception {
		show( false );
		hide();
		int swaps = StandInEGL.swaps();
		Thread.sleep( 300 );
		// No swaps during 300 ms shows the thread stays paused.
		assertEquals( swaps, StandInEGL.swaps() );
		host.setVisibility( true );
		assertTrue( framesDrawn( 2 ) );
	}
	
	@Test
	public void detachingReleasesTheSurfaceAndDestroyingTheServiceFreesTheRest() throws Exception {
		show( false );
		int surfaces = StandInEGL.liveSurfaces();
		// hidden first, as the system does: the thread pauses with the context still current
		hide();
		host.detach();
		// Detaching frees just one EGL surface; the textures survive because the context is kept.
		assertEquals( surfaces - 1, StandInEGL.liveSurfaces() );
		assertFalse( StandInGLES20.live( "texture" ).isEmpty() );
		host.destroy();
		host = null;
		// No RendererThread remains once the service is destroyed.
		assertTrue( Thread.getAllStackTraces().keySet().stream().noneMatch( t -> t instanceof RendererThread ) );
		for ( String kind : new String[] { "texture", "framebuffer", "renderbuffer", "buffer", "program" } ) {
			// Every GL kind must be fully freed.
			assertEquals( kind, Arrays.asList(), Arrays.asList( StandInGLES20.live( kind ).toArray() ) );
		}
	}
	
	@Test
	public void destroyingTheServiceWhileHiddenFreesTheContextWithoutDrawingAgain() throws Exception {
		show( false );
		int contexts = StandInEGL.liveContexts();
		hide();
		Thread.sleep( 100 );   // a frame is due
		int swaps = StandInEGL.swaps();
		host.destroy();
		host = null;
		assertEquals( contexts - 1, StandInEGL.liveContexts() );
		// The context is freed without a swap, so the frame that fell due was never drawn.
		assertEquals( swaps, StandInEGL.swaps() );
	}
	
	@Test
	public void aRendererDestroyedBeforeAnySizeChangeFreesWhatItMade() {
		// Built directly, with no host, so no surface size is ever set; onDestroy must still
		// delete the texture loaded here.
		IsolatedRenderer renderer = new IsolatedRenderer( RuntimeEnvironment.getApplication() );
		renderer.rm.texManager.loadTextureFromPath( renderer.rm.gl, "noise" );
		renderer.onDestroy();
		assertTrue( StandInGLES20.live( "texture" ).isEmpty() );
	}
	
	@Test
	public void aLostContextIsReplacedAndEverythingLoadedAgainInTheNewOne() throws Exception {
		IsolatedRenderer renderer = show( false );
		TextureManager textures = renderer.rm.texManager;
		StandInEGL.loseContext();
		assertTrue( framesDrawn( 3 ) );
		// A new TextureManager replaces the old one, and noise is loaded again in the new context.
		assertNotSame( textures, renderer.rm.texManager );
		assertTrue( renderer.rm.texManager.isLoaded( "noise" ) );
	}
	
	@Test
	public void scrollingMovesTheCameraUnlessPreviewing() throws Exception {
		IsolatedRenderer preview = show( true );
		host.scroll( 1 );
		assertTrue( framesDrawn( 5 ) );
		// In preview, the offset ends at exactly 0.5 after scrolling.
		assertEquals( 0.5f, (float) ReflectionHelpers.getField( preview, "_cameraOffset" ), 0 );
		host.destroy();
		
		IsolatedRenderer home = show( false );
		float offset = ReflectionHelpers.getField( home, "_cameraOffset" );
		host.scroll( 1 );
		assertTrue( framesDrawn( 5 ) );
		// On the home screen, the same scroll moves the offset by more than 0.1 within five
		// frames.
		assertTrue( (float) ReflectionHelpers.getField( home, "_cameraOffset" ) > offset + 0.1f );
	}
	
	@Test
	public void touchesAndDoubleTapsReachTheRenderer() throws Exception {
		show( false );
		TouchRecorder.calls.setLength( 0 );
		// These five events, with downs 200 ms and then 400 ms apart, must produce exactly the six
		// calls expected below, with a single double tap after the stop.
		host.touch( MotionEvent.ACTION_DOWN, 10000, 5, 5 );
		host.touch( MotionEvent.ACTION_MOVE, 10000, 6, 6 );
		host.touch( MotionEvent.ACTION_UP, 10000, 6, 6 );
		host.touch( MotionEvent.ACTION_DOWN, 10200, 5, 5 );
		host.touch( MotionEvent.ACTION_DOWN, 10600, 5, 5 );
		assertEquals( "touch touch stop double touch touch ", TouchRecorder.calls.toString() );
	}
	
	@Test
	public void aPreferenceChangeReachesTheRunningRenderer() throws Exception {
		IsolatedRenderer renderer = show( false );
		host.service().getSharedPreferences( "WallpaperPrefs", Context.MODE_PRIVATE ).edit()
				.putString( "pref_shape", "circle_blank" ).putString( "pref_raycolor", "1 0.5 2 1" ).commit();
		assertEquals( "circle_blank", ReflectionHelpers.getField( renderer, "pref_shape" ) );
		Vector4 rays = ReflectionHelpers.getField( renderer, "pref_rayColor" );
		// The 2 comes back as 1, so the blue channel is clamped to 1.
		assertArrayEquals( new float[] { 1, 0.5f, 1, 1 }, new float[] { rays.x, rays.y, rays.z, rays.a }, 0 );
	}
}
