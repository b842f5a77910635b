/*
 * Keeps the live contexts and window surfaces, the swap count, the last error and the current
 * context in static fields, so every instance shares them and tests read them through the static
 * getters. A context marked lost makes the next swap fail with EGL_CONTEXT_LOST and drops out of
 * the live set.
 */
package javax.microedition.khronos.egl;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the device's EGL: one display, one GLES 2.0 window config, contexts and window
 * surfaces handed out and kept until destroyed, swaps counted, and a context that can be lost. It
 * lives in this package so that Robolectric's sandbox and the host share one copy.
 */
public final class StandInEGL implements EGL10 {
	
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLConfig CONFIG = new EGLConfig() {};
	
	private static final Set<EGLSurface> surfaces = new HashSet<EGLSurface>();
	private static final Set<EGLContext> contexts = new HashSet<EGLContext>();
	private static int swaps;
	private static int error = EGL_SUCCESS;
	private static EGLContext current = EGL_NO_CONTEXT;
	private static boolean lost;
	
	/** Frames swapped onto a window surface so far. */
	public static synchronized int swaps() {
		return swaps;
	}
	
	/** Window surfaces made and not yet destroyed. */
	public static synchronized int liveSurfaces() {
		return surfaces.size();
	}
	
	/** Contexts made and not yet destroyed or lost. */
	public static synchronized int liveContexts() {
		return contexts.size();
	}
	
	/** The current context is lost, as on a device's power event: the next swap reports it. */
	public static synchronized void loseContext() {
		lost = true;
	}
	
	private static boolean fail( int code ) {
		error = code;
		return false;
	}
	
	public synchronized EGLDisplay eglGetDisplay( Object displayId ) {
		return DISPLAY;
	}
	
	public synchronized boolean eglInitialize( EGLDisplay display, int[] version ) {
		version[ 0 ] = 1;
		version[ 1 ] = 4;
		return true;
	}
	
	/**
	 * A real EGL filters configs by the attribute list, whereas this stub ignores attribs and
	 * always reports its single config.
	 */
	public synchronized boolean eglChooseConfig( EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count ) {
		if ( configs != null && size > 0 ) {
			configs[ 0 ] = CONFIG;
		}
		count[ 0 ] = 1;
		return true;
	}
	
	public synchronized EGLContext eglCreateContext( EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs ) {
		if ( config != CONFIG ) {
			fail( EGL_BAD_CONFIG );
			return EGL_NO_CONTEXT;
		}
		EGLContext context = new EGLContext() {
			@Override
			public javax.microedition.khronos.opengles.GL getGL() {
				return null;
			}
		};
		contexts.add( context );
		return context;
	}
	
	public synchronized EGLSurface eglCreateWindowSurface( EGLDisplay display, EGLConfig config, Object window, int[] attribs ) {
		if ( window == null ) {
			fail( EGL_BAD_NATIVE_WINDOW );
			return EGL_NO_SURFACE;
		}
		EGLSurface surface = new EGLSurface() {};
		surfaces.add( surface );
		return surface;
	}
	
	public synchronized boolean eglMakeCurrent( EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context ) {
		if ( context != EGL_NO_CONTEXT && !contexts.contains( context ) ) {
			return fail( EGL_BAD_CONTEXT );
		}
		if ( draw != EGL_NO_SURFACE && !surfaces.contains( draw ) ) {
			return fail( EGL_BAD_SURFACE );
		}
		current = context;
		return true;
	}
	
	public synchronized EGLContext eglGetCurrentContext() {
		return current;
	}
	
	public synchronized boolean eglSwapBuffers( EGLDisplay display, EGLSurface surface ) {
		if ( !surfaces.contains( surface ) ) {
			return fail( EGL_BAD_SURFACE );
		}
		if ( lost ) {
			lost = false;
			contexts.remove( current );
			return fail( EGL11.EGL_CONTEXT_LOST );
		}
		swaps++;
		return true;
	}
	
	public synchronized int eglGetError() {
		int e = error;
		error = EGL_SUCCESS;
		return e;
	}
	
	public synchronized boolean eglDestroySurface( EGLDisplay display, EGLSurface surface ) {
		return surfaces.remove( surface ) || fail( EGL_BAD_SURFACE );
	}
	
	public synchronized boolean eglDestroyContext( EGLDisplay display, EGLContext context ) {
		return contexts.remove( context ) || fail( EGL_BAD_CONTEXT );
	}
	
	/**
	 * A real EGL releases the display's contexts and surfaces here, whereas this stub keeps all of
	 * them live.
	 */
	public synchronized boolean eglTerminate( EGLDisplay display ) {
		return true;
	}
	
	// Not used by the engine.
	public boolean eglCopyBuffers( EGLDisplay d, EGLSurface s, Object p ) { throw new UnsupportedOperationException(); }
	public EGLSurface eglCreatePbufferSurface( EGLDisplay d, EGLConfig c, int[] a ) { throw new UnsupportedOperationException(); }
	public EGLSurface eglCreatePixmapSurface( EGLDisplay d, EGLConfig c, Object p, int[] a ) { throw new UnsupportedOperationException(); }
	public boolean eglGetConfigAttrib( EGLDisplay d, EGLConfig c, int a, int[] v ) { throw new UnsupportedOperationException(); }
	public boolean eglGetConfigs( EGLDisplay d, EGLConfig[] c, int s, int[] n ) { throw new UnsupportedOperationException(); }
	public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
	public EGLSurface eglGetCurrentSurface( int r ) { throw new UnsupportedOperationException(); }
	public boolean eglQueryContext( EGLDisplay d, EGLContext c, int a, int[] v ) { throw new UnsupportedOperationException(); }
	public String eglQueryString( EGLDisplay d, int n ) { throw new UnsupportedOperationException(); }
	public boolean eglQuerySurface( EGLDisplay d, EGLSurface s, int a, int[] v ) { throw new UnsupportedOperationException(); }
	public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
	public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
	public boolean eglWaitNative( int e, Object b ) { throw new UnsupportedOperationException(); }
}
