package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in, on the test class path ahead of the platform's copy: EGLContext.getEGL() hands out
 * StandInEGL instead of the device's EGL, whose natives the host cannot load.
 */
public abstract class EGLContext {
	
	private static final EGL EGL_INSTANCE = new StandInEGL();
	
	public static EGL getEGL() {
		return EGL_INSTANCE;
	}
	
	public abstract GL getGL();
}
