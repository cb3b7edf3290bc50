// Stand-in for the MultiDex library: nothing to load on this runtime.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    /**
     * Empty, whereas the library loads secondary dex files on runtimes without native multidex
     * support.
     */
    public static void install(Context context) {
    }
}
