package com.privinor.jazzmusic;

import android.os.Bundle;
import android.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * AndromoAboutActivity is the Activity
 * that shows the About screen
 *
 */
public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set first, because every findViewById call below searches it.
        this.setContentView(R.layout.about_layout);

        // Configure Toolbar, if any
        toolbar = findViewById(R.id.toolbar);
        // The layout may have no toolbar, in which case the theme's own action bar, if any, is
        // used.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }


        // Up Navigation
        final ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.show();
            // Hides the home icon, shows the title and turns on the Up arrow, so that tapping it
            // arrives in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The title string resource is a format string that takes the app name as its
            // argument.
            actionBar.setTitle(getString(R.string.about_dialog_title,
                    getString(R.string.app_name)));
        }


        // Set app version
        TextView tvAppVersion = findViewById(R.id.app_version);
        if (tvAppVersion != null) {
            // Html.fromHtml renders any markup in the version string resource instead of showing
            // it as text.
            tvAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
        }


        // Set app developer
        final String str_developer = "Sample Developer";
        TextView tvAppDeveloper = findViewById(R.id.app_developer);
        if (tvAppDeveloper != null) {
            // The developer name is wrapped in bold tags, which fromHtml renders; the view is then
            // made visible in case the layout hides it.
            tvAppDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + str_developer + "</b>")));
            tvAppDeveloper.setVisibility(View.VISIBLE);
        }


        // Set Build Version
        TextView tvBuildVersion = findViewById(R.id.build_version);
        if (tvBuildVersion != null) {
            // Uses plain setText with no HTML parsing, unlike the version and developer lines.
            tvBuildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.4/394"));
        }


        // Set Copyright
        TextView tvCopyright = findViewById(R.id.copyright);
        if (tvCopyright != null) {
            tvCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }


        // Hide Analytics notice
        View vAnalyticsNotice = findViewById(R.id.analytics_notice);
        if (vAnalyticsNotice != null) {
            // The analytics notice is always removed, with no space left for it.
            vAnalyticsNotice.setVisibility(View.GONE);
        }


        // Show separator, if any
        View vAboutSeparator = findViewById(R.id.about_separator);
        if(vAboutSeparator != null) {
            vAboutSeparator.setVisibility(View.VISIBLE);
        }


        // Hide "About Andromo"
        View vAboutAndromo = findViewById(R.id.about_andromo);
        // The About section, logo and banner are removed together with GONE, so they take no
        // layout space.
        if (vAboutAndromo != null) {
            vAboutAndromo.setVisibility(View.GONE);
        }

        View vAndromoLogo = findViewById(R.id.andromo_logo);
        if (vAndromoLogo != null) {
            vAndromoLogo.setVisibility(View.GONE);
        }

        View vAndromoBanner = findViewById(R.id.andromo_banner);
        if (vAndromoBanner != null) {
            vAndromoBanner.setVisibility(View.GONE);
        }


        // Hide custom text, if any
        TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // After finish() runs, the item still reaches the superclass handler, and its result
            // is returned.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * onStart and onStop only call the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
