package valrarix._engine20;

import android.content.Context;

/**
 * A renderer for a wallpaper, as a test activity creates it.
 */
public abstract class BaseWallpaperRenderer extends BaseRenderer {
	
	public BaseWallpaperRenderer( Context context ) {
		super( context );
	}
}
