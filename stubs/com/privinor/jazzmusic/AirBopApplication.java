// Stand-in for the AirBop push service's Application base (push not rebuilt): no push registration.
package com.privinor.jazzmusic;

import android.app.Application;

public class AirBopApplication extends Application {
}
