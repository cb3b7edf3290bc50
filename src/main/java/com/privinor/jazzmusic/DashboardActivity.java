package com.privinor.jazzmusic;

/**
 * DashboardActivity is the base of dashboard screens
 *
 */
public abstract class DashboardActivity extends AndromoActivity {
}
