package valrarix.wavescape;

/**
 * Holds information specific to this project, so that the rest of the engine can be generic.
 */
public class VersionDefinition
{
	/** This is the package of the full version */
    static final String FULL_VERSION_PACKAGE = "valrarix.wavescape";
    
	/** True if this is the free project, false if this is the paid version */
    static final boolean IS_FREE_VERSION = false;
    
	/** The application package name */
    static final String PACKAGE_NAME = FULL_VERSION_PACKAGE;
    
    /** The shared prefs name to find and write to */
    static final String SHARED_PREFS_NAME = "WallpaperPrefs";
    
    /** Log tag */
    static final String TAG = "WavescapeWallpaper";
}
