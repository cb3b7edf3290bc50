package com.privinor.jazzmusic;

import android.widget.AdapterView;

/**
 * ActionBarListDashboardActivity is a dashboard list screen with Action Bar features
 * that handles item clicks
 *
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {



}
