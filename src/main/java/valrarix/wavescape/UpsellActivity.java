/*
 * Fills the base upsell screen's fields with the full-version package, a description and five
 * bullet strings from resources. It then calls the base onCreate last, so those fields are set
 * before it runs.
 */
package valrarix.wavescape;

import android.os.Bundle;

import valrarix._engine20.BaseUpsellActivity;

public class UpsellActivity extends BaseUpsellActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;
        
        description = getBaseContext().getString(R.string.upsell_text1);
        bullet1 = getBaseContext().getString(R.string.upsell_text2);
        bullet2 = getBaseContext().getString(R.string.upsell_text3);
        bullet3 = getBaseContext().getString(R.string.upsell_text4);
        bullet4 = getBaseContext().getString(R.string.upsell_text5);
        bullet5 = getBaseContext().getString(R.string.upsell_text6);
        
        super.onCreate(savedInstanceState);
    }
}
