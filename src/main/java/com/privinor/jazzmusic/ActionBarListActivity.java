package com.privinor.jazzmusic;

import android.widget.AdapterView;

/**
 * ActionBarListActivity is a list screen with Action Bar features
 * that handles item clicks
 *
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {



}
