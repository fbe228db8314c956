// Stand-in for the list-adapter base behind org.b.a.d: inflates the item layout per row and binds it through a view holder.
package org.b.a.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class b_2<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int itemLayout;
    private List<T> data;

    public b_2(AbsListView view, Collection<T> data, int itemLayout) {
        inflater = LayoutInflater.from(view.getContext());
        this.itemLayout = itemLayout;
        this.data = asList(data);
    }

    private static <T> List<T> asList(Collection<T> data) {
        if (data == null) {
            return new ArrayList<T>();
        }
        return data instanceof List ? (List<T>) data : new ArrayList<T>(data);
    }

    public void a(Collection<T> data) {
        this.data = asList(data);
        notifyDataSetChanged();
    }

    public void a(a_2 holder, T item, boolean autoLoad) {
    }

    public void a(a_2 holder, T item, boolean autoLoad, int position) {
        a(holder, item, autoLoad);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, parent, false);
            convertView.setTag(new a_2(convertView));
        }
        a((a_2) convertView.getTag(), getItem(position), true, position);
        return convertView;
    }
}
