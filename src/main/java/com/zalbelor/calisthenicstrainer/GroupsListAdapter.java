/*
 * Backs a list view of groups in which each row is a map of string fields, kept in insertion
 * order. add and clear change the list and tell the view to rebind. getView inflates a row once
 * and caches its child views in a ViewHolder stored as the row's tag, then binds the map's fields
 * each time that row is reused. The group photo is loaded through Picasso, and a rank section is
 * shown or hidden from the membership id, the banned flag and the operator level.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.graphics.Color;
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

public class GroupsListAdapter extends BaseAdapter {
    
    Context mContext;
    /**
     * Rows in display order, owned by the adapter and changed only through add and clear. Each map
     * holds fields read in getView under keys such as group_name, membership_id and
     * operator_level.
     */
    private final ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();

    public GroupsListAdapter(Context c) {
        mContext = c;
    }

    // Add an entry to the adapter.
    public void add(HashMap<String, String> item) {
        mItems.add(item);
        // notifyDataSetChanged makes the attached list call getCount again and rebind its visible
        // rows, so the new entry appears.
        notifyDataSetChanged();
    }
    
    // Clear all entries in the adapter.
    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return mItems.size();
    }

    // Get an entry in the adapter.
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The id is the row position, so ids are reused after clear and do not identify a group.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Create ViewHolder and set tag for the ViewHolder
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
            viewHolder.itemTitleTextview = (TextView) convertView.findViewById(R.id.itemTitleTextview);
            viewHolder.membersTextview = (TextView) convertView.findViewById(R.id.membersTextview);
            viewHolder.createdTextview = (TextView) convertView.findViewById(R.id.createdTextview);
            viewHolder.rankLayout = (LinearLayout) convertView.findViewById(R.id.rankLayout);
            viewHolder.rankImageView = (ImageView) convertView.findViewById(R.id.rankImageView);
            viewHolder.rankTextview = (TextView) convertView.findViewById(R.id.rankTextview);
            convertView.setTag(viewHolder);

            // Store the item as the title view's tag
            viewHolder.itemTitleTextview.setTag(mItems.get(position));
        }
        // Reuse the existing ViewHolder and update the stored item.
        else {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // The tag is refreshed on every bind because a recycled row may last have shown a
            // different position.
            viewHolder.itemTitleTextview.setTag(mItems.get(position));
        }
        
        ViewHolder holder = (ViewHolder) convertView.getTag();
        HashMap<String,String> item = mItems.get(position);
        String groupName = item.get("group_name");
        String membersText = item.get("members");
        String createdText = item.get("created_on");
        String profileUrl = item.get("group_photo_url");
        String operatorLevel = item.get("operator_level");
        String membershipId = item.get("membership_id");
        String isBanned = item.get("is_banned");
        // A value counts as absent when it is null or the literal text null in any case. An absent
        // value leaves the view's current text as it is.
        if(!(null == groupName || groupName.equalsIgnoreCase("null"))) {
            holder.itemTitleTextview.setText(groupName);
        }
        if(!(null == membersText || membersText.equalsIgnoreCase("null"))) {
            holder.membersTextview.setText(membersText);
        }
        if(!(null == createdText || createdText.equalsIgnoreCase("null"))) {
            holder.createdTextview.setText(createdText);
        }
        // Cancelling any pending load and clearing the image first stops a recycled row from
        // showing, or later receiving, the previous group's photo.
        Picasso.with(mContext).cancelRequest(holder.thumbnailImageView);
        holder.thumbnailImageView.setImageDrawable(null);
        if(!(null == profileUrl || profileUrl.equalsIgnoreCase("null"))) {
            try {
                // A path that load rejects throws IllegalArgumentException, which is swallowed, so
                // the row is left with no image.
                Picasso.with(mContext).load(profileUrl).placeholder(R.drawable.loading_16).
                        into(holder.thumbnailImageView);
            } catch (IllegalArgumentException e) {
                // Ignore invalid image paths
            }
        }
        // A missing or non-positive membership id hides the whole rank section. For example,
        // membership_id "0" hides it, while "12" goes on to the banned check.
        if(null == membershipId || membershipId.equalsIgnoreCase("null") ||
                Integer.parseInt(membershipId) <= 0) {
            holder.rankLayout.setVisibility(View.GONE);
        }
        else {
            // An absent is_banned, or a value of 0, counts as not banned. Any other number takes
            // the banned branch below.
            if(null == isBanned || isBanned.equalsIgnoreCase("null") || Integer.parseInt(isBanned) == 0) {
                // The normal color is set here because a recycled row may still carry the red
                // applied to a banned row.
                holder.rankTextview.setTextColor(mContext.getResources().getColor(R.color.holo_light_icon_enabled));
                /**
                 0 - Member
                 1 - Founder
                 2 - Operators
                 3 - Moderators
                 **/
                if(null != operatorLevel && !operatorLevel.equalsIgnoreCase("null")) {
                    holder.rankLayout.setVisibility(View.VISIBLE);
                    // Levels 3, 2 and 1 show a colored shield and their title. Level 0 and any
                    // unknown number hide the icon and show the member label. For example,
                    // operator_level "2" gives the red shield with the operator text.
                    switch (Integer.parseInt(operatorLevel)) {
                        case 3:
                            holder.rankImageView.setVisibility(View.VISIBLE);
                            holder.rankImageView.setImageResource(R.drawable.shield_web2_blue_24);
                            holder.rankTextview.setText(R.string.moderator);
                            break;
                        case 2:
                            holder.rankImageView.setVisibility(View.VISIBLE);
                            holder.rankImageView.setImageResource(R.drawable.shield_web2_red_24);
                            holder.rankTextview.setText(R.string.operator);
                            break;
                        case 1:
                            holder.rankImageView.setVisibility(View.VISIBLE);
                            holder.rankImageView.setImageResource(R.drawable.shield_web2_orange_24);
                            holder.rankTextview.setText(R.string.founder);
                            break;
                        case 0:
                        default:
                            holder.rankImageView.setVisibility(View.GONE);
                            holder.rankTextview.setText(R.string.member);
                            break;
                    }
                }
            }
            else {
                // A banned user sees only the red banned label with the icon hidden, whatever
                // their operator level.
                holder.rankLayout.setVisibility(View.VISIBLE);
                holder.rankImageView.setVisibility(View.GONE);
                holder.rankTextview.setText(R.string.banned);
                holder.rankTextview.setTextColor(Color.parseColor("#FF0000"));
            }
        }
        
        return convertView;
    }
    
    /**
     * Holds a row's child views, so each bind reuses the lookups made when that row was inflated.
     */
    static class ViewHolder {
        public ImageView thumbnailImageView;
        public TextView itemTitleTextview;
        public TextView membersTextview;
        public TextView createdTextview;
        public LinearLayout rankLayout;
        public ImageView rankImageView;
        public TextView rankTextview;
    }
    
    private int dpToPx(int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        int padding_px = (int) (dp * density + 0.5f);
        return padding_px;
    }

}
