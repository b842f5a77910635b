package valrarix._engine20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an EGL config for GLES 2.0 window surfaces, with at least RGB565 and a 16-bit depth buffer.
 */
public class GL20ConfigChooser {
	
	private static final int EGL_OPENGL_ES2_BIT = 4;
	
	private static final int[] ATTRIBUTES = {
		EGL10.EGL_RED_SIZE, 5,
		EGL10.EGL_GREEN_SIZE, 6,
		EGL10.EGL_BLUE_SIZE, 5,
		EGL10.EGL_DEPTH_SIZE, 16,
		EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
		EGL10.EGL_NONE };
	
	/** The first matching config, as EGL sorts the best first. Throws when none matches. */
	public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display ) {
		int[] count = new int[ 1 ];
		EGLConfig[] configs = new EGLConfig[ 1 ];
		if ( !egl.eglChooseConfig( display, ATTRIBUTES, configs, 1, count ) || count[ 0 ] < 1 ) {
			throw new IllegalArgumentException( "No EGL config for GLES 2.0 windows" );
		}
		return configs[ 0 ];
	}
}
