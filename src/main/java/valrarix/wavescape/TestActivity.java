/*
 * Test activity that supplies no renderer and points the base test screen at WallpaperSettings.
 */
package valrarix.wavescape;

import valrarix._engine20.BaseWallpaperRenderer;
import valrarix._engine20.BaseWallpaperTestActivity;

public class TestActivity extends BaseWallpaperTestActivity
{
    @Override
    protected BaseWallpaperRenderer createRenderer()
    {
        return null;
    }
    
    @Override
    protected Class<?> getSettingsClass()
    {
        return WallpaperSettings.class;
    }
}
