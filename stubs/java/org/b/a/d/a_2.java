// Stand-in for the view holder behind org.b.a.d: finds a row's views and sets their text.
package org.b.a.d;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class a_2 {
    private final View row;
    private final SparseArray<View> views = new SparseArray<>();

    a_2(View row) {
        this.row = row;
    }

    public View a(int id) {
        View view = views.get(id);
        if (view == null) {
            view = row.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public void a(int id, String text) {
        ((TextView) a(id)).setText(text);
    }
}
