package valrarix._engine20;

import android.opengl.GLES20;

/**
 * The GL object the engine draws through (RenderManager.gl). Every call and constant is GLES20's.
 */
public class GL20 extends GLES20 {
}
