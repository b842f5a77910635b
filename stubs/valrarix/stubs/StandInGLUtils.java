package valrarix.stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native part of GLUtils: a bitmap uploaded as a level of the bound texture is
 * recorded by StandInGLES20 at the bitmap's size.
 */
@Implements(GLUtils.class)
public class StandInGLUtils {
	
	@Implementation
	protected static void texImage2D( int target, int level, Bitmap bitmap, int border ) {
		StandInGLES20.upload( level, bitmap.getWidth(), bitmap.getHeight() );
	}
}
