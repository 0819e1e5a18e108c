// Stand-in for the dragndroplist library's adapter: a SimpleAdapter whose rows can be moved.
// It reorders the caller's own list, so getItem(i) gives the rows in their new order.
package com.terlici.dragndroplist;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class DragNDropSimpleAdapter extends SimpleAdapter {

    private final List<? extends Map<String, ?>> data;
    private final int handlerId;

    public DragNDropSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                  String[] from, int[] to, int handlerId) {
        super(context, data, resource, from, to);
        this.data = data;
        this.handlerId = handlerId;
    }

    /** The id of the view in each row that starts a drag when touched. */
    public int getHandlerId() {
        return handlerId;
    }

    /** Moves the row at position from to position to. */
    public void move(int from, int to) {
        if (from == to) {
            return;
        }
        moveItem(data, from, to);
        notifyDataSetChanged();
    }

    private static <T> void moveItem(List<T> list, int from, int to) {
        T item = list.remove(from);
        list.add(to, item);
    }
}
