package valrarix._engine20;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public final class EGLUtil {
	
	private EGLUtil() {
	}
	
	/**
	 * An engine's window surface and the EGL surface that RendererThread made for it, or
	 * EGL_NO_SURFACE until then.
	 */
	public static final class EGLSurfaceHolder {
		
		private SurfaceHolder surface;
		private volatile EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
		
		public void setSurface( SurfaceHolder surface ) {
			this.surface = surface;
		}
		
		public SurfaceHolder getSurface() {
			return surface;
		}
		
		public EGLSurface getEGLSurface() {
			return eglSurface;
		}
		
		public void onEGLSurfaceCreated( EGLSurface eglSurface ) {
			this.eglSurface = eglSurface;
		}
		
		public void onEGLSurfaceDestroyed() {
			eglSurface = EGL10.EGL_NO_SURFACE;
		}
	}
}
