package valrarix._engine20;

import android.content.Context;
import android.opengl.Matrix;

/**
 * What a renderer draws with: the GL object, the model, camera and projection matrices, the
 * program in use and the managers of shaders, textures and meshes.
 */
public class RenderManager {
	
	public final GL20 gl = new GL20();
	
	public final Matrix4 matModel = new Matrix4();
	public final Matrix4 matCamera = new Matrix4();
	public final Matrix4 matProject = new Matrix4();
	
	public ShaderManager shaderManager;
	public TextureManager texManager;
	public MeshManager meshManager;
	
	/** The window surface's size, the viewport of the default framebuffer. */
	int surfaceWidth;
	int surfaceHeight;
	
	private ShaderProgram program;
	private final float[] modelView = new float[ 16 ];
	private final float[] mvp = new float[ 16 ];
	
	public RenderManager( Context context ) {
		shaderManager = new ShaderManager( context );
		texManager = new TextureManager( context );
		meshManager = new MeshManager( context );
	}
	
	/** Formats GLES 2.0 takes for uncompressed textures. */
	public static boolean isTextureFormatSupported( int internalFormat ) {
		switch ( internalFormat ) {
		case GL20.GL_ALPHA:
		case GL20.GL_LUMINANCE:
		case GL20.GL_LUMINANCE_ALPHA:
		case GL20.GL_RGB:
		case GL20.GL_RGBA:
			return true;
		default:
			return false;
		}
	}
	
	/** Uses the program for the draws that follow, with texture unit 0 active. */
	public void bind( ShaderProgram program ) {
		this.program = program;
		gl.glUseProgram( program.id );
		gl.glActiveTexture( GL20.GL_TEXTURE0 );
	}
	
	/** Hands projection * camera * model to the bound program. */
	public void bindTransforms() {
		Matrix.multiplyMM( modelView, 0, matCamera.m, 0, matModel.m, 0 );
		Matrix.multiplyMM( mvp, 0, matProject.m, 0, modelView, 0 );
		program.setUniformMatrix( gl, ShaderProgram.UNIFORM_MVP, mvp );
	}
	
	/** Draws into fb, or into the window surface when fb is null, without clearing. */
	public void bindFrameBuffer( FrameBuffer fb ) {
		bindFrameBuffer( fb, 0, false );
	}
	
	/** As bindFrameBuffer(fb), then clears clearBits, and the colour too when clearColor is set. */
	public void bindFrameBuffer( FrameBuffer fb, int clearBits, boolean clearColor ) {
		if ( fb == null ) {
			gl.glBindFramebuffer( GL20.GL_FRAMEBUFFER, 0 );
			gl.glViewport( 0, 0, surfaceWidth, surfaceHeight );
		} else {
			gl.glBindFramebuffer( GL20.GL_FRAMEBUFFER, fb.frameBufferID );
			gl.glViewport( 0, 0, fb.width, fb.height );
		}
		if ( clearColor ) {
			clearBits |= GL20.GL_COLOR_BUFFER_BIT;
		}
		if ( clearBits != 0 ) {
			gl.glClear( clearBits );
		}
	}
	
	public void render( Mesh mesh ) {
		renderFrameBlend( mesh, 0, -1, 0 );
	}
	
	/** Draws frame of mesh blended toward blendFrame by blendAmount (-1: no blend). */
	public void renderFrameBlend( Mesh mesh, int frame, int blendFrame, float blendAmount ) {
		bindTransforms();
		mesh.renderFrame_setup( gl, program, frame, blendFrame, blendAmount );
		mesh.renderFrame_render( gl );
		mesh.renderFrame_clear( gl );
	}
}
