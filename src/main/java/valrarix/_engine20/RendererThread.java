package valrarix._engine20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns the EGL context on its own thread. Each pass waits while paused, then under eglLock creates
 * a missing context or surface, rebinds, and draws at most getRenderFrequencyMax() frames per
 * second.
 */
public final class RendererThread extends Thread {
	
	/**
	 * The local instance of the EGL10 interface provided by the factory.
	 */
	private final static EGL10 egl = (EGL10) EGLContext.getEGL();
	
	
	/**
	 * The local instance of the default EGLDisplay described by
	 * EGL10#EGL_DEFAULT_DISPLAY constant.
	 */
	private final static EGLDisplay eglDisplay = egl.eglGetDisplay(EGL11.EGL_DEFAULT_DISPLAY);
	
		/**
	 * The constant for specifying OpenGL ES version in an egl context
	 * descriptor list. The official definition is EGL_CONTEXT_CLIENT_VERSION
	 * which resides in EGLContext.java, but is hidden from the SDK. This value
	 * is part of the Khronos EGL headers and the SDK versions of EGLContext.java
	 * may be updated to match and include more flags, or those other flags may
	 * appear in some vendor's headers already. For now, the Khronos standard
	 * value is hard coded.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	/**
	 * The EGL context descriptor list. Currently used to require GLES2.0.
	 */
	private final static int[] eglContextAttribs = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL11.EGL_NONE };

	private EGLContext eglContext;

	/**
	 * These two record what eglMakeCurrent last bound. They are compared by reference to skip
	 * redundant binds.
	 */
	private EGLContext eglContextCurrent;

	private EGLSurface eglSurfaceCurrent;

	private EGLConfig eglConfig;

	private EGLUtil.EGLSurfaceHolder eglSurfaceHolder;

	/**
	 * An object used to lock access to the eglSurfaceHolder.
	 */
	private final Object eglLock = new Object();
	
	/***********************************************************************************************
	 * ACTION: The object that implements the events for the GLES2.0 loop.
	 **********************************************************************************************/
	private final BaseRenderer renderer;
	
	/**
	 * Starts paused, so run() waits in its pause loop until onResume() is called.
	 */
	private boolean paused = true;
	private boolean finished = false;
	private int surfaceWidth;
	private int surfaceHeight;

	public RendererThread(final BaseRenderer renderer) {
		super(RendererThread.class.getName());
		eglContext = EGL10.EGL_NO_CONTEXT;
		eglContextCurrent = EGL10.EGL_NO_CONTEXT;
		eglSurfaceCurrent = EGL10.EGL_NO_SURFACE;
		this.renderer = renderer;
	}

	/**
	 * Any action which needs to be performed by the receiver before the thread loses focus in the
	 * OS.
	 */
	public void onPause() {
		paused = true;
	}

	/**
	 * Any action which needs to be performed by the receiver when the thread gains focus in the
	 * OS.
	 */
	public void onResume() {
		paused = false;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Called when the surface is no longer valid and should be cleaned up. This will free memory on
	 * the GPU.
	 * 
	 * @param surfaceHolderEGL
	 */
	public void onSurfaceDestroyed(final EGLUtil.EGLSurfaceHolder surfaceHolderEGL) {
		// Only the holder being rendered needs the pause and the lock. Any other holder's surface
		// is destroyed directly.
		if (surfaceHolderEGL == eglSurfaceHolder) {
			final boolean is_running = !paused;
			onPause();
			// Taking eglLock waits for a frame in progress to finish. Clearing the holder first
			// makes the next updateBinding() unbind before anything draws.
			synchronized (eglLock) {
				eglSurfaceHolder = null;
				egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
			}
			if (is_running) {
				onResume();
			}
		} else {
			egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
		}
		// The holder is told in both branches, always after its EGL surface is gone.
		surfaceHolderEGL.onEGLSurfaceDestroyed();
	}

	/**
	 * Sets the surface holder that currently should be rendered with OpenGL. Call after any other
	 * operations necessary to change the surface.
	 * 
	 * @param eglSurfaceHolder
	 */
	public void onSurfaceCurrent(final EGLUtil.EGLSurfaceHolder eglSurfaceHolder) {
		// Restores the running state only if it was running before, so a paused thread stays
		// paused.
		final boolean is_running = !paused;
		onPause();
		synchronized (eglLock) {
			this.eglSurfaceHolder = eglSurfaceHolder;
		}
		if (is_running) {
			onResume();
		}
	}

	/**
	 * Called when the surface changes size.
	 * 
	 * @param sizeX
	 * @param sizeY
	 */
	public void onSurfaceResized(final int sizeX, final int sizeY) {
		this.surfaceWidth = sizeX;
		this.surfaceHeight = sizeY;
	}

	@Override
	public void run() {
		if (egl == null) {
			throw new RuntimeException("Invalid EGL handle");
		}
		if (eglDisplay == null || EGL10.EGL_NO_DISPLAY == eglDisplay) {
			throw new RuntimeException("Invalid EGL display");
		}
		final int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);

		final GL20ConfigChooser eglConfigChooser = renderer.getConfigChooser();
		eglConfig = eglConfigChooser.chooseConfig(egl, eglDisplay);

		long framePrevNS = 0;
		while (!finished) {
			
			/***********************************************************************************************
			 * ACTION: Handles pausing.
			 **********************************************************************************************/
			// If the thread should pause, wait.
			while (paused) {

				// Runs again on every wake-up that leaves the thread still paused, so it can be
				// called more than once per pause.
				renderer.onPause();

				//  Wait until notified by onResume(), unless it ran since paused was read above.
				synchronized (this) {
					try {
						if (paused) wait();
					} catch (final InterruptedException e) {
					}
				}
				//  Notify the renderer that it is resuming.
				if (!paused) {
					renderer.onResume();
				}
			}

			/***********************************************************************************************
			 * ACTION: Update surfaces/frame-buffers.
			 **********************************************************************************************/
			synchronized (eglLock) {
				updateContext();
				updateSurface();

				// Destroy resources in GPU (only if context is valid)
				if (finished && EGL10.EGL_NO_CONTEXT != eglContextCurrent) {
					renderer.onDestroy();
				}

				updateBinding();

				// Render using EGL if surface is valid, unless finishing: onDestroy has freed what
				// a frame draws with.
				if (EGL10.EGL_NO_SURFACE != eglSurfaceCurrent && !finished) {

					// For example, 60 gives (1/60)·1e9 ≈ 16,666,666 ns per frame.
					final long target_delta_ns = (long) ((1f / renderer.getRenderFrequencyMax()) * 1e9);
					final long while_delta_ns = System.nanoTime() - framePrevNS;

					/***********************************************************************************************
					 * ACTION: Render game loop.
					 **********************************************************************************************/
					if (while_delta_ns >= target_delta_ns) {
						
						// This equals the nanoTime read just above, so the next delta is measured
						// from the start of this frame.
						framePrevNS += while_delta_ns;

						// Notify the renderer when the surface size changes
						if (renderer.surfaceWidth() != surfaceWidth || renderer.surfaceHeight() != surfaceHeight) {
							renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
						}
						renderer.onDrawFrame();

						/***********************************************************************************************
						 * ACTION: If the swap buffers call fails, mark the context as lost.
						 **********************************************************************************************/
						if (!egl.eglSwapBuffers(eglDisplay, eglSurfaceCurrent)) {
							final int error = egl.eglGetError();
							if (EGL11.EGL_CONTEXT_LOST == error) {
								eglContext = EGL10.EGL_NO_CONTEXT;
								eglContextCurrent = EGL10.EGL_NO_CONTEXT;
							}
						}

						final long sleep_delta_ns = target_delta_ns - ((System.nanoTime()) - framePrevNS);

						// Subtracting 0.5 before truncating rounds down and undershoots. For
						// example, 11,666,666 ns left gives 11.67 - 0.5 = 11.17, so 11 ms.
						// Negative or zero results skip the sleep.
						final int sleep_delta_ms = (int) ((1e-6 * sleep_delta_ns) - 0.5);

						if (sleep_delta_ms > 0) {
							try {
								// Sleeps while holding eglLock, so surface changes wait until this
								// frame's sleep ends.
								sleep(sleep_delta_ms);
							} catch (final InterruptedException e) {
							}
						}
					}
				}
			}
		}
		// Cleanup

		/***********************************************************************************************
		 * ACTION: Destroy EGL context and terminate the display.
		 **********************************************************************************************/
		if (EGL10.EGL_NO_CONTEXT != eglContext) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = EGL10.EGL_NO_CONTEXT;
		}

		egl.eglTerminate(eglDisplay);
	}

	/**
	 * Blocks until run() has cleaned up. Calling it from this thread itself would join forever.
	 */
	public void finish() {
		finished = true;
		onResume();
		try {
			join();
		} catch (final InterruptedException e) {
		}
	}

	private void updateContext() {
		// Failure leaves EGL_NO_CONTEXT, so creation is retried on every pass until it succeeds or
		// the thread finishes.
		if (EGL10.EGL_NO_CONTEXT == eglContext && !finished) {
			final EGLContext eglContext = egl.eglCreateContext(
					eglDisplay,
					eglConfig,
					EGL10.EGL_NO_CONTEXT,
					eglContextAttribs);
			final int error = egl.eglGetError();
			if (EGL10.EGL_NO_CONTEXT != eglContext && null != eglContext && EGL10.EGL_SUCCESS == error) {
				this.eglContext = eglContext;
			}
		}
	}

	private void updateSurface() {
		// The holder owns the EGLSurface. It is created only when the holder has none.
		if (null != eglSurfaceHolder && EGL10.EGL_NO_SURFACE == eglSurfaceHolder.getEGLSurface() && !finished) {
			final EGLSurface eglSurface = egl.eglCreateWindowSurface(
					eglDisplay,
					eglConfig,
					eglSurfaceHolder.getSurface(),
					null);
			final int error = egl.eglGetError();
			if (EGL10.EGL_NO_SURFACE != eglSurface && null != eglSurface && EGL10.EGL_SUCCESS == error) {
				eglSurfaceHolder.onEGLSurfaceCreated(eglSurface);
			}
		}
	}

	private void updateBinding() {
		final EGLSurface eglSurface = null != eglSurfaceHolder ? eglSurfaceHolder.getEGLSurface()
				: EGL10.EGL_NO_SURFACE;
		final boolean isValidContext = EGL10.EGL_NO_CONTEXT != eglContext;
		final boolean isValidSurface = EGL10.EGL_NO_SURFACE != eglSurface;
		// Context and surface are bound only together. If either is missing, both are unbound.
		final boolean isBothValid = isValidContext && isValidSurface;
		final EGLContext context = isBothValid ? eglContext : EGL10.EGL_NO_CONTEXT;
		final EGLSurface surface = isBothValid ? eglSurface : EGL10.EGL_NO_SURFACE;
		final boolean isNewContext = context != eglContextCurrent;
		final boolean isNewSurface = surface != eglSurfaceCurrent;
		if (isNewContext || isNewSurface) {
			// If this fails, the recorded binding is unchanged, so the bind is retried on the next
			// pass.
			if (egl.eglMakeCurrent(eglDisplay, surface, surface, context)) {
				eglContextCurrent = context;
				eglSurfaceCurrent = surface;
				// A context also counts as new after any unbind. A surface switch that passed
				// through EGL_NO_CONTEXT therefore fires onContextChanged() too.
				if (isNewContext && EGL10.EGL_NO_CONTEXT != eglContextCurrent) {
					renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
					renderer.onContextChanged();
				}
			}
		}
	}
}
