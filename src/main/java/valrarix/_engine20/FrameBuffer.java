/*
 * Builds an offscreen render target in its constructor. It makes a framebuffer, attaches a texture
 * of the given size and format as colour attachment 0, and adds an optional depth renderbuffer. It
 * then checks completeness and rebinds the default framebuffer. RenderManager.bindFrameBuffer
 * reads width, height and frameBufferID to draw into it, and destroy deletes every GL name this
 * class created. Each call needs the owning GL context current.
 */
package valrarix._engine20;

/**
 * An offscreen target: a colour texture, with a depth renderbuffer when one is asked for.
 */
public class FrameBuffer {
	
	/**
	 * Package-visible so RenderManager can size the viewport and bind the framebuffer.
	 */
	final int width;
	final int height;
	final int frameBufferID;
	private final int target;
	private final int colorTexture;
	private final int depthBuffer;
	
	public FrameBuffer( GL20 gl, int width, int height, int target, int format ) {
		this( gl, width, height, target, format, 0, 0, 0 );
	}
	
	/**
	 * depthTarget GL_RENDERBUFFER attaches a depthFormat renderbuffer; 0 gives no depth. A nonzero
	 * stencilFormat is not supported by this engine and is ignored.
	 */
	public FrameBuffer( GL20 gl, int width, int height, int target, int format, int depthTarget, int depthFormat,
			int stencilFormat ) {
		this.width = width;
		this.height = height;
		this.target = target;
		// One scratch array receives each generated name in turn.
		int[] ids = new int[ 1 ];
		
		gl.glGenFramebuffers( 1, ids, 0 );
		frameBufferID = ids[ 0 ];
		gl.glBindFramebuffer( GL20.GL_FRAMEBUFFER, frameBufferID );
		
		gl.glGenTextures( 1, ids, 0 );
		colorTexture = ids[ 0 ];
		gl.glBindTexture( target, colorTexture );
		// Null data allocates storage without uploading pixels. format serves as both internal and
		// pixel format, as GLES 2.0 needs them to match.
		gl.glTexImage2D( target, 0, format, width, height, 0, format, GL20.GL_UNSIGNED_BYTE, null );
		// Sizes need not be powers of two, which GLES 2.0 samples only clamped and without mipmaps.
		setColorTextureParams( gl, GL20.GL_LINEAR, GL20.GL_CLAMP_TO_EDGE );
		gl.glFramebufferTexture2D( GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, target, colorTexture, 0 );
		
		if ( depthTarget == GL20.GL_RENDERBUFFER ) {
			gl.glGenRenderbuffers( 1, ids, 0 );
			depthBuffer = ids[ 0 ];
			gl.glBindRenderbuffer( GL20.GL_RENDERBUFFER, depthBuffer );
			gl.glRenderbufferStorage( GL20.GL_RENDERBUFFER, depthFormat, width, height );
			gl.glFramebufferRenderbuffer( GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_RENDERBUFFER, depthBuffer );
		} else {
			depthBuffer = 0;
		}
		
		// An incomplete framebuffer is only logged; the object is still built and can be used.
		int status = gl.glCheckFramebufferStatus( GL20.GL_FRAMEBUFFER );
		if ( status != GL20.GL_FRAMEBUFFER_COMPLETE ) {
			android.util.Log.v( "KF Engine", String.format( "ERROR: FrameBuffer %d x %d incomplete (0x%x)", width, height, status ) );
		}
		// Later draws go to the window surface until a framebuffer is bound again, while the
		// colour texture stays bound.
		gl.glBindFramebuffer( GL20.GL_FRAMEBUFFER, 0 );
	}
	
	public int getColorTexture() {
		return colorTexture;
	}
	
	public void bindColorTexture( GL20 gl ) {
		gl.glBindTexture( target, colorTexture );
	}
	
	/**
	 * Binds the colour texture first and leaves it bound. One filter serves both minification and
	 * magnification, and one wrap mode serves both axes.
	 */
	public void setColorTextureParams( GL20 gl, int filter, int wrap ) {
		bindColorTexture( gl );
		gl.glTexParameteri( target, GL20.GL_TEXTURE_MIN_FILTER, filter );
		gl.glTexParameteri( target, GL20.GL_TEXTURE_MAG_FILTER, filter );
		gl.glTexParameteri( target, GL20.GL_TEXTURE_WRAP_S, wrap );
		gl.glTexParameteri( target, GL20.GL_TEXTURE_WRAP_T, wrap );
	}
	
	public void destroy( GL20 gl ) {
		gl.glDeleteFramebuffers( 1, new int[] { frameBufferID }, 0 );
		gl.glDeleteTextures( 1, new int[] { colorTexture }, 0 );
		// A depthBuffer of 0 means no renderbuffer was made, so there is nothing to delete.
		if ( depthBuffer != 0 ) {
			gl.glDeleteRenderbuffers( 1, new int[] { depthBuffer }, 0 );
		}
	}
}
