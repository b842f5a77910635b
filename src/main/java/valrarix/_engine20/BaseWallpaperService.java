/*
 * Connects Android wallpaper engines to one renderer and one renderer thread, both made in
 * onCreate and shared by every engine the service creates. Each engine keeps its own surface
 * holder and forwards surface, size and visibility events to that shared thread. The engine that
 * most recently became visible is recorded as current, and only it can pause the thread. Scroll
 * offsets go straight to the renderer unless the engine is a preview.
 */
package valrarix._engine20;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class BaseWallpaperService<DerivedRenderer extends BaseRenderer> extends WallpaperService {
	
	private static void log(String message) {
	}
	
	/**
	 * Called from onCreate only while renderer is null, so every engine draws with the same
	 * instance.
	 */
	protected abstract DerivedRenderer createRenderer();
	
	protected class BaseWallpaperEngine extends Engine {
		
		// Surface data for this engine, handed to the renderer thread
		// when the engine becomes visible or its surface is destroyed
		private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
		
		protected BaseWallpaperEngine() {
			super();
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			log("BaseWallpaperEngine.onSurfaceCreated()");
			super.onSurfaceCreated( holder );
			// Keeps the holder so the visibility and destroy handlers can pass it to the thread
			// later.
			eglSurfaceHolder.setSurface( holder );
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			log("BaseWallpaperEngine.onSurfaceDestroyed()");
			// Notifies the renderer thread before the base class runs its own destruction
			// handling.
			rendererThread.onSurfaceDestroyed( eglSurfaceHolder );
			super.onSurfaceDestroyed( holder );
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged( visible );
			log("BaseWallpaperEngine.onVisibilityChanged( " + (visible ? "true" : "false") + " )");
			
			if ( visible ) {
				// Later visible engines replace this one, so only the latest one can pause
				// rendering.
				currentEngine = this;
				rendererThread.onSurfaceCurrent( eglSurfaceHolder );
				rendererThread.onResume();
			} else {
				// Example: preview engine A is visible, then home engine B becomes visible and
				// current; when A hides, it does not pause the thread B is using.
				if ( this == currentEngine ) {
					rendererThread.onPause();
				}
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			log(String.format( "BaseWallpaperEngine.onSurfaceChanged( %d, %d )", width, height));
			rendererThread.onSurfaceResized(width, height);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// Preview engines do not pass their offsets on to the shared renderer
			if ( !isPreview() ) {
				renderer.onOffsetsChanged(xOffset, yOffset);
			}
		}
		
	}
	
	@Override
	public Engine onCreateEngine() {
		return new BaseWallpaperEngine();
	}
	
	/**
	 * The renderer, thread and current-engine fields belong to the service, so all its engines
	 * share them.
	 */
	protected DerivedRenderer renderer;
	private RendererThread rendererThread;
	private BaseWallpaperEngine currentEngine;
	
	@Override
	public void onCreate() {
		log("BaseWallpaperService.onCreate()");
		super.onCreate();
		// The null checks keep an existing renderer and thread if onCreate runs again on the same
		// instance.
		if ( renderer == null ) {
			renderer = createRenderer();
		}
		if ( rendererThread == null ) {
			rendererThread = new RendererThread( renderer );
		}
		rendererThread.start();
	}

	@Override
	public void onDestroy() {
		log("BaseWallpaperService.onDestroy()");
		// Stops the shared thread before the service itself is torn down.
		rendererThread.finish();
		super.onDestroy();
	}
	
}
