// Stand-in for the support library's PreferenceFragmentCompat: the framework PreferenceFragment calling onCreatePreferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always passes a null rootKey, where the library passes the root key taken from the
        // fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    /** Creates the preferences; rootKey is null for the whole screen. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
