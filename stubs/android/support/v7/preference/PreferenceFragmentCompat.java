// Stand-in for the support library's PreferenceFragmentCompat: the framework PreferenceFragment calling a() to create the preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Creates the preferences. */
    public abstract void a();
}
