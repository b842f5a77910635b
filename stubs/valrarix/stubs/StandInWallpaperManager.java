package valrarix.stubs;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Stand-in: an empty shadow for WallpaperManager. Robolectric's own shadow names a class that SDK 35
 * lacks, so this one replaces it and leaves the framework's code as it is.
 */
@Implements(WallpaperManager.class)
public class StandInWallpaperManager {
}
