package com.privinor.jazzmusic;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * AndromoPreferencesFragment is the fragment used to display preferences
 *
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }



}
