package pt.gallanix.springflowhddemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen that the wallpaper's metadata names. Its preferences are stored under
 * springFlow.SHARED_PREFS_NAME, where the engine's listener picks up each change.
 */
public class springFlowSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName(springFlow.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.springflowsettings);
    }
}
