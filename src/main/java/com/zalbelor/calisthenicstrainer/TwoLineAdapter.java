/*
 * Binds a list of string maps to two-line rows, serving both list rows and dropdown rows through
 * one shared initView. Each map supplies "text1" and "text2". A "text2" equal to "gone" (in any
 * case) collapses the row to a single, smaller line with tighter padding.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class TwoLineAdapter extends ArrayAdapter<HashMap<String, String>> {

    public TwoLineAdapter(Context context, List<HashMap<String, String>> items) {
        // The built-in layout passed here is not what rows show, because initView inflates
        // R.layout.two_line_list_item itself.
        super(context, android.R.layout.simple_list_item_2, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {
        return initView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView);
    }

    private View initView(int position, View convertView) {

        LinearLayout two_line_list_item;

        // A new row is inflated on every call but used only when no recycled convertView is given;
        // otherwise the recycled view is rebound.
        two_line_list_item = (LinearLayout)View.inflate(
                getContext(),
                R.layout.two_line_list_item,
                null
        );

        if(convertView == null)
            convertView = two_line_list_item;

        TextView text1 = convertView.findViewById(R.id.text1);
        TextView text2 = convertView.findViewById(R.id.text2);
        text1.setText(getItem(position).get("text1"));

        // Every item must contain a non-null "text2", because equalsIgnoreCase is called on it
        // directly.
        if(getItem(position).get("text2").equalsIgnoreCase("gone")) {
            text2.setVisibility(View.GONE);
            text1.setTextSize(18);
            // Example: a "gone" row gets 18sp text and 0 vertical padding, while a normal row gets
            // 22sp and 10 top and bottom. Both branches set visibility, size and padding, so
            // recycled views carry no stale layout.
            convertView.setPadding(5,0,5,0);
        } else {
            text2.setVisibility(View.VISIBLE);
            text2.setText(getItem(position).get("text2"));
            text1.setTextSize(22);
            convertView.setPadding(5,10,5,10);
        }


        return convertView;
    }
}
