/*
 * Implements a two-pass separable blur. The scene is drawn into _fbScene, a horizontal pass writes
 * into _fbStage1 and a vertical pass writes into _fbStage2, which renderToScreen then draws as a
 * full-screen quad. Callers must run the constructor, which precaches shaders and the plane mesh,
 * then call start, draw the scene, call finish and then renderToScreen. The model, camera and
 * projection matrices are saved before each full-screen pass and restored after it, so the
 * caller's transforms survive.
 */
package valrarix._engine20;

import android.util.Log;

public class BlurPass {
	
	FrameBuffer _fbScene;
	FrameBuffer _fbStage1;
	FrameBuffer _fbStage2;
	
	private Matrix4 tempModel = new Matrix4();
	private Matrix4 tempCamera = new Matrix4();
	private Matrix4 tempProject = new Matrix4();
	
	private int xSamples = 5;
	private int ySamples = 5;
	private float xSampleSpacing = 1.0F;
	private float ySampleSpacing = 1.0F;
	
	public BlurPass( RenderManager rm, int w, int h, int renderResDivisor, int xBlurDivisor, int yBlurDivisor ) {
		// Sizes use integer division. For example, w=1080 with renderResDivisor=4 gives a
		// 270-pixel-wide scene buffer, and the blur stages can use their own smaller resolutions.
		_fbScene = new FrameBuffer( rm.gl, w / renderResDivisor, h / renderResDivisor, GL20.GL_TEXTURE_2D, GL20.GL_RGBA, GL20.GL_RENDERBUFFER, GL20.GL_DEPTH_COMPONENT16, 0 );
		
		_fbStage1 = new FrameBuffer( rm.gl, w / xBlurDivisor, h / xBlurDivisor, GL20.GL_TEXTURE_2D, GL20.GL_RGBA );
		_fbStage2 = new FrameBuffer( rm.gl, w / yBlurDivisor, h / yBlurDivisor, GL20.GL_TEXTURE_2D, GL20.GL_RGBA );
		
		// Linear filtering lets the blur shaders sample between texels, and clamping keeps edge
		// samples from wrapping across the image.
		_fbScene.setColorTextureParams(rm.gl , GL20.GL_LINEAR, GL20.GL_CLAMP_TO_EDGE );
		_fbStage1.setColorTextureParams(rm.gl, GL20.GL_LINEAR, GL20.GL_CLAMP_TO_EDGE );
		_fbStage2.setColorTextureParams(rm.gl, GL20.GL_LINEAR, GL20.GL_CLAMP_TO_EDGE );
		
		precache(rm);
	}
	
	public void setSampleCounts( int x, int y ) {
		// Only 3 or 5 is accepted on each axis, matching the two precached programs. Any other
		// pair leaves both counts unchanged.
		if ( (x == 3 || x == 5) && (y == 3 || y == 5) ) {
			xSamples = x;
			ySamples = y;
		} else {
			Log.v( "KF Engine", "ERROR: BlurPass only supports sample values of 3 or 5!" );
		}
	}
	
	public void setSampleSpacing( float x, float y ) {
		xSampleSpacing = x;
		ySampleSpacing = y;
	}
	
	private void precache( RenderManager rm ) {
		rm.shaderManager.createProgram(rm.gl, "blur5", "blur5_vs", "blur5_ps");
		rm.shaderManager.createProgram(rm.gl, "blur3", "blur3_vs", "blur3_ps");
		rm.meshManager.createMeshFromFile(rm.gl, "plane_2x2");
	}

	public void start( RenderManager rm, int clearMaskBits, boolean canClearColor ) {
		// Sets the clear color to opaque black before the scene buffer is bound.
		rm.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		rm.bindFrameBuffer( _fbScene, clearMaskBits, canClearColor );
	}
	
	public void finish( RenderManager rm, float screenRatio, FrameBuffer next, int clearMaskBits, boolean canClearColor ) {
		saveMatrices(rm);
		
		float xBase = 100.0F;
		float yBase = 100.0F;
		
		// Scales the offset bases by aspect ratio. With screenRatio 1.5, yBase is 100/1.5≈66.7 and
		// xBase stays 100, so spacing 1 gives offsets of 0.01 in x and 0.015 in y. With
		// screenRatio 0.5, xBase becomes 50 and yBase stays 100.
		if ( screenRatio > 1.0F ) {
			yBase = xBase * (1.0F / screenRatio);
		} else {
			xBase = yBase * screenRatio;
		}
		
		rm.matModel.setIdentity();
		rm.matCamera.setIdentity();
		// Identity model and camera with this ortho range make the 2x2 plane span the whole bound
		// target.
		rm.matProject.matrixOrtho(-1.0F, 1.0F, 1.0F, -1.0F, 0.0F, 1.0F);
		
		Mesh plane = rm.meshManager.getMeshByName( rm.gl , "plane_2x2" );
		
		// With blending off, each pass overwrites its target instead of mixing with old contents.
		rm.gl.glDisable( GL20.GL_BLEND );
		rm.bindFrameBuffer(_fbStage1, 0, true);
		
		ShaderProgram prog = getShaderForSamples( rm, xSamples );
		rm.bind( prog );
		_fbScene.bindColorTexture(rm.gl);
		
		// Horizontal pass: only the x component of the offset is nonzero.
		prog.setUniform( rm.gl , 28, xSampleSpacing / xBase, 0.0F, 0.0F );
		
		rm.render(plane);
		
		rm.bindFrameBuffer(_fbStage2, 0, true);
		prog = getShaderForSamples( rm, ySamples );
		rm.bind( prog );
		// The vertical pass reads the horizontal result, which combines the two 1D blurs into a 2D
		// blur.
		_fbStage1.bindColorTexture(rm.gl);
		
		prog.setUniform( rm.gl, 28, 0.0F, ySampleSpacing / yBase, 0.0F );
		
		rm.render(plane);
		
		// Returns to the caller's target with the caller's clear settings.
		rm.bindFrameBuffer(next, clearMaskBits, canClearColor);
		
		restoreMatrices(rm);
	}
	
	public void renderToScreen( RenderManager rm, float depth) {
		saveMatrices(rm);
		rm.matModel.setIdentity();
		// The depth argument moves the quad along z so it can be ordered against other geometry.
		rm.matModel.translate(0.0F, 0.0F, depth);
		rm.matCamera.setIdentity();
		rm.matProject.matrixOrtho(-1.0F, 1.0F, 1.0F, -1.0F, 0.0F, 1.0F);
		ShaderProgram sp = rm.shaderManager.getProgram("simple");
		Mesh m = rm.meshManager.getMeshByName(rm.gl, "plane_2x2");
		rm.bind( sp );
		sp.setSample( rm.gl, 12, 0 );
		_fbStage2.bindColorTexture(rm.gl);
		rm.render(m);
		restoreMatrices(rm);
	}
	
	private void saveMatrices( RenderManager rm ) {
		tempModel.set( rm.matModel );
		tempCamera.set( rm.matCamera );
		tempProject.set( rm.matProject );
	}
	
	private void restoreMatrices( RenderManager rm ) {
		rm.matModel.set( tempModel );
		rm.matCamera.set( tempCamera );
		rm.matProject.set( tempProject );
	}
	
	/**
	 * Any count other than 3 selects blur5. Because setSampleCounts only stores 3 or 5, that case
	 * means 5.
	 */
	private ShaderProgram getShaderForSamples( RenderManager rm, int samples ) {
		ShaderProgram program;
	
		switch ( samples ) {
		case 3:
			program = rm.shaderManager.getProgram("blur3");
			break;
		default:
			program = rm.shaderManager.getProgram("blur5");
		}

		return program;
	}
}
