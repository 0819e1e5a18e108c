/*
 * Renders group member rows from string maps, showing a name, a photo, and either a rank badge or
 * a red banned label. The viewing user's operator level, fixed at construction, decides whether
 * each row gets an overflow button: a founder (1) gets one for members ranked below founder, and
 * an operator (2) gets one for members below operator. Clicking that button casts the adapter's
 * Context to GroupMembersListAdapterListener and opens the founder, operator or banned menu, so
 * the hosting Context must implement that interface.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMembersListAdapter extends BaseAdapter {


    /**
     * Implemented by the Context given to the constructor, since the click handlers cast mContext
     * to this type.
     */
    public interface GroupMembersListAdapterListener {
        public abstract void showSuperOpMenu(int membershipId, int operatorLevel, int user_id);
        public abstract void showFounderMenu(int membershipId, int operatorLevel, int user_id);
        public abstract void showBannedMenu(int membershipId, int user_id);
    }

    /**
     * The viewer's rank: 1 and 2 unlock member menus in getView, and any other value shows none.
     */
    int thisUserOperatorLevel;

    private static final String TAG = "GroupMembersListAdapter";

    Context mContext;

    /**
     * Backing rows in insertion order; add and clear refresh the list after each change.
     */
    private final ArrayList<HashMap<String, String>> mItems = new ArrayList<>();

    public GroupMembersListAdapter(Context context, int userOperatorLevel) {
        this.mContext = context;
        this.thisUserOperatorLevel = userOperatorLevel;
    }

    public void add(HashMap<String, String> map) {
        mItems.add(map);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder; // to reference the child views for later actions
        View v = convertView;
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.group_member_item, null);

            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.thumbnailImageView = (ImageView) v.findViewById(R.id.thumbnailImageView);
            holder.nameTextView = (TextView) v.findViewById(R.id.nameTextView);
            holder.rankImageView = (ImageView) v.findViewById(R.id.rankImageView);
            holder.rankTextview = (TextView) v.findViewById(R.id.rankTextview);
            holder.overflowImageView = (ImageView) v.findViewById(R.id.overflowImageView);

            // store the holder with the view.
            v.setTag(holder);

            // Stores the current row map on the name view; the else branch does the same for
            // reused views.
            holder.nameTextView.setTag(mItems.get(position));

        } else {
            ((ViewHolder) v.getTag()).nameTextView.setTag(mItems.get(position));
        }

        holder = (ViewHolder) v.getTag();

        // Hidden on every bind because a reused row may have shown the button earlier; only the
        // rank switch below shows it again.
        holder.overflowImageView.setVisibility(View.GONE);



        HashMap<String, String> Result = (HashMap<String, String>) this.getItem(position);
        final String membershipIdString = Result.get("membership_id");
        final String operatorLevelString = Result.get("operator_level");
        final String userIdString = Result.get("user_id");
        String nameString = Result.get("name");
        String photoUrl = Result.get("photo_url");
        String only_for_avoiding_null_string = Result.get("is_banned");

        // is_banned is parsed only when present and not "null"; any nonzero value replaces the
        // rank with the red banned label.
        if (only_for_avoiding_null_string != null && !only_for_avoiding_null_string.equalsIgnoreCase("null")){
            if(Integer.parseInt(only_for_avoiding_null_string) != 0){
                // This user has been banned. Show this and nothing else.
                holder.rankImageView.setVisibility(View.GONE);
                holder.rankTextview.setText(R.string.banned);
                holder.rankTextview.setTextColor(Color.parseColor("#FF0000"));
            }else{
                // This user hasn't been banned. Set his operator level
                holder.rankImageView.setVisibility(View.VISIBLE);
                if (operatorLevelString != null && !operatorLevelString.equalsIgnoreCase("null")){
                    // For example, "1" gives the orange founder shield, "2" the red operator
                    // shield, "3" the blue moderator shield, and any other level hides the icon
                    // and clears the text.
                    switch (Integer.parseInt(operatorLevelString)){
                        case 1:
                            holder.rankImageView.setImageResource(R.drawable.shield_web2_orange_24);
                            holder.rankTextview.setText(R.string.founder);
                            break;
                        case 2:
                            holder.rankImageView.setImageResource(R.drawable.shield_web2_red_24);
                            holder.rankTextview.setText(R.string.operator);
                            break;
                        case 3:
                            holder.rankImageView.setImageResource(R.drawable.shield_web2_blue_24);
                            holder.rankTextview.setText(R.string.moderator);
                            break;
                        default:
                            holder.rankImageView.setVisibility(View.GONE);
                            holder.rankTextview.setText("");
                            break;
                    }
                }
            }
        }

        if (nameString != null && !nameString.equalsIgnoreCase("null")) {
            holder.nameTextView.setText(nameString);
        }

        // When the URL is missing or rejected, any pending Picasso request for this view is
        // cancelled, so a slow load meant for an earlier row cannot land here; then the image is
        // cleared.
        if (photoUrl != null && !photoUrl.equalsIgnoreCase("null")) {
            try {
                Picasso.with(mContext).load(photoUrl).
                        placeholder(R.drawable.loading_16).
                        into(holder.thumbnailImageView);
            } catch (IllegalArgumentException e) {
                Picasso.with(mContext).cancelRequest(holder.thumbnailImageView);
                holder.thumbnailImageView.setImageDrawable(null);

            }
        } else {
            Picasso.with(mContext).cancelRequest(holder.thumbnailImageView);
            holder.thumbnailImageView.setImageDrawable(null);
        }

        // A null or "null" is_banned, which the label above skips, counts as not banned. The other
        // three keys must parse as integers. They are captured as finals so each row's listener
        // keeps its own member's ids.
        final int is_banned_int = only_for_avoiding_null_string != null && !only_for_avoiding_null_string.equalsIgnoreCase("null")
                ? Integer.parseInt(only_for_avoiding_null_string) : 0;
        final int arg1 = Integer.parseInt(Result.get("membership_id"));
        final int arg2 = Integer.parseInt(Result.get("operator_level"));
        final int arg3 = Integer.parseInt(Result.get("user_id"));

        // For example, an operator viewer (2) gets a menu on a moderator row (3) but not on an
        // operator or founder row; a banned member always opens showBannedMenu, which receives
        // only the membership and user ids.
        switch (thisUserOperatorLevel){
            case 1:
                    if (arg2 > 1){
                        holder.overflowImageView.setVisibility(View.VISIBLE);
                        holder.overflowImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (is_banned_int == 0){
                                    ((GroupMembersListAdapterListener)mContext).showFounderMenu(arg1, arg2, arg3);
                                }else{
                                    ((GroupMembersListAdapterListener)mContext).showBannedMenu(arg1, arg3);
                                }
                            }
                        });
                    }
                    break;
            case 2:
                if (arg2 > 2){
                    holder.overflowImageView.setVisibility(View.VISIBLE);
                    holder.overflowImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (is_banned_int == 0) {
                                ((GroupMembersListAdapterListener) mContext).showSuperOpMenu(arg1, arg2, arg3);
                            }else{
                                ((GroupMembersListAdapterListener)mContext).showBannedMenu(arg1, arg3);
                            }
                        }
                    });
                }
                break;
            default:

                break;
        }




        return v;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they are not stable when rows are added or cleared.
        return position;
    }

    /**
     * Caches the five child views, so each inflated row is searched only once.
     */
    static class ViewHolder {
        public ImageView thumbnailImageView;
        public TextView nameTextView;
        public ImageView rankImageView;
        public TextView rankTextview;
        public ImageView overflowImageView;
    }


}
