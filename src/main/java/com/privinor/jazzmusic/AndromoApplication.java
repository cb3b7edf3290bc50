package com.privinor.jazzmusic;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

/**
 * AndromoApplication is the Application that
 * keeps the device resources and the application context
 *
 *
 */
public class AndromoApplication extends AirBopApplication {

    private Bus bus;
    private static Resources resources;
    private static Context appContext;


    /** {@inheritDoc} */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, ahead of onCreate, so classes from secondary dex files
        // can load before any other app code runs.
        MultiDex.install(this);
    }


    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        bus = new Bus();
        // These are kept in static fields for code that has no Context. The application context is
        // kept, not an Activity.
        resources = getResources();
        appContext = getApplicationContext();
        // Touch the singletons so they are created at startup
        AppRegistry registry = AppRegistry.Holder.INSTANCE;
        AppInitializer.init();
        AppServices services = AppServices.Holder.INSTANCE;
    }


}
