/*
 * Backs a list of database items stored as string maps, showing a thumbnail, a title and a byline
 * with the uploader and download count. Text sizes follow the screen-size bucket given to the
 * constructor. A thumbnail is loaded with Picasso only when the item has a usable video_id. Items
 * flagged as the user's own get an overflow icon, and tapping it calls showDbItemMenu on the
 * context, so the context must implement DbListAdapterListener.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class DbListAdapter extends BaseAdapter {
    private final ArrayList<HashMap<String, String>> mItems = new ArrayList<>();
    Context mContext;
    /**
     * Holds a Configuration.SCREENLAYOUT_SIZE_* value, which the code compares as an ordered
     * number.
     */
    int mScreenSize;

    static class ViewHolder {
        public ImageView thumbnailImageView;
        public TextView itemTitleTextview;
        public TextView byTextview;
        public ImageView overflowImageView;
        public LinearLayout linearLayout;
    }

    /**
     * The host context is cast to this interface when the overflow icon is clicked.
     */
    public interface DbListAdapterListener {
        void showDbItemMenu(int itemID, String itemTitle);
    }

    public DbListAdapter(Context context, int screenSize) {
        this.mContext = context;
        mScreenSize = screenSize;
    }

    public void add(HashMap<String, String> item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.db_list_item, null);
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.thumbnailImageView = (ImageView) view.findViewById(R.id.thumbnailImageView);
            viewHolder.itemTitleTextview = (TextView) view.findViewById(R.id.itemTitleTextview);
            viewHolder.byTextview = (TextView) view.findViewById(R.id.byTextview);
            viewHolder.overflowImageView = (ImageView) view.findViewById(R.id.overflowImageView);
            viewHolder.linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

            view.setTag(viewHolder);
            viewHolder.itemTitleTextview.setTag(mItems.get(i));
        } else {
            ((ViewHolder) view.getTag()).itemTitleTextview.setTag(mItems.get(i));
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        final HashMap<String, String> item = mItems.get(i);

        if (mScreenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            holder.itemTitleTextview.setTextSize(20f);
            holder.byTextview.setTextSize(14f);
        }

        // Large and xlarge screens get 20/14 sp for the title and byline, normal and small get
        // 18/12 sp, and any other value gets 16/12 sp.
        switch (mScreenSize) {
            case (Configuration.SCREENLAYOUT_SIZE_XLARGE):
                holder.itemTitleTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                holder.byTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                break;
            case (Configuration.SCREENLAYOUT_SIZE_LARGE):
                holder.itemTitleTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                holder.byTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                break;
            case (Configuration.SCREENLAYOUT_SIZE_NORMAL):
                holder.itemTitleTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                holder.byTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                break;
            case (Configuration.SCREENLAYOUT_SIZE_SMALL):
                holder.itemTitleTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                holder.byTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                break;
            default:
                holder.itemTitleTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                holder.byTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        }

        // A thumbnail is shown only when video_id is present, is not the text "null" in any case,
        // and is not empty; otherwise the image is hidden and the row gets padding from dimensions
        // instead.
        if (item.get("video_id") != null) {
            if (!item.get("video_id").equalsIgnoreCase("null") &&
                    !item.get("video_id").isEmpty()) {

                holder.linearLayout.setPadding(0, 0, 0, 0);
                holder.thumbnailImageView.setVisibility(View.VISIBLE);

                String imageUrl = "";

                // Screens above small request the larger thumbnail size and small screens request
                // the default size, with the URL built from video_id.
                if (mScreenSize > Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    imageUrl = "http://img.youtube.com/vi/" + item.get("video_id")
                            + "/mqdefault.jpg";
                } else {
                    imageUrl = "http://img.youtube.com/vi/" + item.get("video_id")
                            + "/default.jpg";
                }

                try {
                    // Picasso shows the placeholder and loads the image into the view
                    // asynchronously; an IllegalArgumentException from the load is caught so the
                    // row is still returned.
                    Picasso.with(mContext).load(imageUrl)
                            .placeholder(R.drawable.loading_2x1).into(holder.thumbnailImageView);
                } catch (IllegalArgumentException e) {

                }
            } else {
                holder.thumbnailImageView.setVisibility(View.GONE);
                int topBottomPadding = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_10);
                int sidePadding = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_5);
                holder.linearLayout.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
            }
        }

        holder.itemTitleTextview.setText(item.get("item_title"));

        String byThisUser = item.get("by_this_user");

        String download;

        // The count is trimmed and compared without case, so " 1 " gives the singular string and
        // "12" gives the plural.
        if (item.get("downloads").trim().equalsIgnoreCase("1")) {
            download = mContext.getString(R.string.download);
        } else {
            download = mContext.getString(R.string.downloads);
        }

        // When by_this_user is "true" the byline shows only the count, for example "3 downloads";
        // other values, apart from the text "null", and a missing key show "uploader - 3
        // downloads".
        if (byThisUser != null) {
            if (byThisUser.equalsIgnoreCase("true")) {
                holder.overflowImageView.setVisibility(View.VISIBLE);

                // The listener is set again on every bind and captures this row's final map, so a
                // recycled view reports its current item.
                holder.overflowImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.get("id") != null && item.get("item_title") != null) {
                            // parseInt throws NumberFormatException if id is not numeric.
                            int itemID = Integer.parseInt(item.get("id"));
                            String itemTitle = item.get("item_title");

                            ((DbListAdapterListener) mContext).showDbItemMenu(itemID, itemTitle);
                        }
                    }
                });

                holder.byTextview.setText(item.get("downloads") + " " + download);

            } else if (!byThisUser.equalsIgnoreCase("null")) {
                holder.overflowImageView.setVisibility(View.GONE);
                holder.byTextview.setText(item.get("uploaded_by") + " - " + item.get("downloads") + " " + download);
            }
        } else {
            holder.overflowImageView.setVisibility(View.GONE);
            holder.byTextview.setText(item.get("uploaded_by") + " - " + item.get("downloads") + " " + download);
        }


        return view;
    }

    private int dpToPx(int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, which truncates
        // to 15.
        return (int) (dp * density + 0.5f);
    }
}
