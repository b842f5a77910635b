package valrarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.IWindow;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the system's wallpaper host: binds a wallpaper service as the system does, attaches
 * an engine through the service's own binder (IWallpaperService.attach) so that the framework runs
 * the engine's life, and passes on what the window manager would: visibility, scroll offsets,
 * touches and teardown.
 */
public final class WallpaperHost {
	
	private final ServiceController<? extends WallpaperService> controller;
	private IWallpaperEngine engine;
	
	public WallpaperHost( Class<? extends WallpaperService> serviceClass, boolean preview, int width, int height )
			throws RemoteException {
		// The screen: the phone's size, switched on.
		ShadowDisplayManager.changeDisplay( Display.DEFAULT_DISPLAY, String.format( "w%ddp-h%ddp-mdpi", width, height ) );
		DisplayInfo display = DisplayManagerGlobal.getInstance().getDisplayInfo( Display.DEFAULT_DISPLAY );
		display.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod( Shadow.extract( DisplayManagerGlobal.getInstance() ), "changeDisplay",
				ClassParameter.from( int.class, Display.DEFAULT_DISPLAY ), ClassParameter.from( DisplayInfo.class, display ) );
		controller = Robolectric.buildService( serviceClass ).create();
		IWallpaperService service = IWallpaperService.Stub.asInterface(
				controller.get().onBind( new Intent( WallpaperService.SERVICE_INTERFACE ) ) );
		IWallpaperConnection connection = new IWallpaperConnection.Stub() {
			@Override
			public void attachEngine( IWallpaperEngine attached, int displayId ) {
				engine = attached;
			}
			
			@Override
			public void engineShown( IWallpaperEngine shown ) {
			}
			
			@Override
			public android.os.ParcelFileDescriptor setWallpaper( String name ) {
				return null;
			}
			
			@Override
			public void onWallpaperColorsChanged( android.app.WallpaperColors colors, int displayId ) {
			}
			
			@Override
			public void onLocalWallpaperColorsChanged( android.graphics.RectF area, android.app.WallpaperColors colors,
					int displayId ) {
			}
		};
		service.attach( connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height,
				new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null );
		idle();
	}
	
	public WallpaperService service() {
		return controller.get();
	}
	
	/** Runs what the framework posted to the main thread. */
	public static void idle() {
		shadowOf( Looper.getMainLooper() ).idle();
	}
	
	/** Waits up to ten seconds for the renderer thread to make condition true. */
	public static boolean waitFor( BooleanSupplier condition ) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while ( !condition.getAsBoolean() && System.currentTimeMillis() < end ) {
			Thread.sleep( 10 );
		}
		return condition.getAsBoolean();
	}
	
	public void setVisibility( boolean visible ) throws RemoteException {
		engine.setVisibility( visible );
		idle();
	}
	
	/** The home screen scrolled to xOffset (0..1) of its pages. */
	public void scroll( float xOffset ) throws RemoteException {
		Object frameworkEngine = ReflectionHelpers.getField( engine, "mEngine" );
		IWindow window = ReflectionHelpers.getField( frameworkEngine, "mWindow" );
		window.dispatchWallpaperOffsets( xOffset, 0.5f, 0.25f, 0, 1, false );
		idle();
	}
	
	public void touch( int action, long downTime, float x, float y ) throws RemoteException {
		engine.dispatchPointer( MotionEvent.obtain( downTime, SystemClock.uptimeMillis(), action, x, y, 0 ) );
		idle();
	}
	
	/** Detaches the engine: its surface goes, then the engine itself. */
	public void detach() throws RemoteException {
		engine.destroy();
		idle();
	}
	
	/** The system unbinds and destroys the service. */
	public void destroy() {
		controller.destroy();
		idle();
	}
}
