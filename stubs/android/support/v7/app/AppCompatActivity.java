// Stand-in for the support library's AppCompatActivity: hands on to the framework Activity and its action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The framework action bar; null when there is none. */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the custom object as it is, where the library's FragmentActivity wraps it
        // together with its fragment state.
        return onRetainCustomNonConfigurationInstance();
    }
}
