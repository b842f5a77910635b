/*
 * Points the engine's how-to screen at this project's full-version package, its free or paid flag,
 * and the app-name string that matches that flag, all before the base onCreate runs.
 */
package valrarix.wavescape;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine20.HowToActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;
        IS_FREE_VERSION = VersionDefinition.IS_FREE_VERSION;

        if(IS_FREE_VERSION)
            APP_NAME = R.string.app_name;
        else
            APP_NAME = R.string.app_name_paid;

        super.onCreate(savedInstanceState);
    }
}
