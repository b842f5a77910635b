package valrarix._engine20;

import android.content.Context;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * The events of the GLES 2.0 loop that RendererThread drives, on its own thread with a current EGL
 * context.
 */
public abstract class BaseRenderer {
	
	protected final Context context;
	protected final RenderManager rm;
	
	/** The EGL context that what the managers hold belongs to. */
	private EGLContext glContext;
	
	public BaseRenderer( Context context ) {
		this.context = context;
		rm = new RenderManager( context );
	}
	
	public GL20ConfigChooser getConfigChooser() {
		return new GL20ConfigChooser();
	}
	
	/** Stores the surface size, sets the viewport to it and calls onSizeChanged. */
	public void onSurfaceChanged( int width, int height ) {
		rm.surfaceWidth = width;
		rm.surfaceHeight = height;
		rm.gl.glViewport( 0, 0, width, height );
		onSizeChanged();
	}
	
	public int surfaceWidth() {
		return rm.surfaceWidth;
	}
	
	public int surfaceHeight() {
		return rm.surfaceHeight;
	}
	
	/** Width over height. */
	public double surfaceAspectRatio() {
		return (double) rm.surfaceWidth / rm.surfaceHeight;
	}
	
	/**
	 * An EGL context was made current. The same context bound again keeps what the managers hold;
	 * a new one (after the old was lost) starts them empty, so everything is loaded again in it.
	 */
	public void onContextChanged() {
		EGLContext current = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
		if ( glContext != null && current != glContext ) {
			rm.shaderManager = new ShaderManager( context );
			rm.texManager = new TextureManager( context );
			rm.meshManager = new MeshManager( context );
		}
		glContext = current;
	}
	
	/** The surface size changed; surfaceWidth() and surfaceHeight() hold the new one. */
	protected void onSizeChanged() {
	}
	
	public abstract void onDrawFrame();
	
	public void onPause() {
	}
	
	public void onResume() {
	}
	
	/** The home screen's scroll position, 0..1 in each direction. */
	public void onOffsetsChanged( float xOffset, float yOffset ) {
	}
	
	/** The most frames a second that RendererThread draws. */
	public float getRenderFrequencyMax() {
		return 30;
	}
	
	/** Frees what the managers hold, with the context still current. */
	public void onDestroy() {
		rm.shaderManager.unload( rm.gl );
		rm.texManager.unload( rm.gl );
		rm.meshManager.unload( rm.gl );
	}
}
