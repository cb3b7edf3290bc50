// Stand-in for the support library's LinearLayoutManager: scrolls and reads the RecyclerView stand-in's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {

    /** Set when attached to a RecyclerView. */
    ListView list;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (list != null) {
            list.setSelection(position);
        }
    }

    /** Position of the first row shown whole; -1 when none or not attached. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            final View child = list.getChildAt(i);
            // The bottom is compared with the full height, ignoring bottom padding, whereas the
            // library measures to the height less its padding.
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= list.getHeight()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
