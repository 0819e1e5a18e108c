/*
 * Renders group post rows from string maps: author photo and name, post text, date and a
 * comment-count line. Censored posts are greyed out and their text is replaced. Each row gets an
 * edit icon when its sp_user_id matches its user_id, and a moderation overflow when the viewer's
 * operator level is below 4. Both icons call back into the Context, which must implement
 * GroupPostListAdapterListener. Tapping the name or photo opens ViewUserProfileActivity with the
 * row's user_id.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupPostListAdapter extends BaseAdapter{


    /**
     * Implemented by the Context given to the constructor, since the click handlers cast mContext
     * to this type.
     */
    public interface GroupPostListAdapterListener{
        public abstract void showEditMenu(int group_post_id, String postString);
        public abstract void showModerateMenu(int group_post_id, int is_censored_int, String postString, int user_id);
    }

    private static final String TAG = "GroupPostListAdapter";

    Context mContext;

    /**
     * The viewer's operator level, fixed at construction; only values below 4 show the moderation
     * overflow.
     */
    int mUserOperatorLevel;



    /**
     * Backing rows in insertion order; add and clear refresh the list after each change.
     */
    private final ArrayList<HashMap<String, String>> mItems = new ArrayList<>();


    public GroupPostListAdapter(Context context, int userOperatorLevel) {
        this.mContext = context;
        this.mUserOperatorLevel = userOperatorLevel;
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
            v = inflater.inflate(R.layout.group_post_item, null);

            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.byImageView = (ImageView) v.findViewById(R.id.byImageView);
            holder.nameTextView = (TextView) v.findViewById(R.id.nameTextView);
            holder.postTextView = (TextView) v.findViewById(R.id.postTextView);
            holder.dateTextView = (TextView) v.findViewById(R.id.dateTextView);
            holder.commentsTextView = (TextView) v.findViewById(R.id.commentsTextView);
            holder.overflowImageView = (ImageView) v.findViewById(R.id.overflowImageView);
            holder.editPostImageView = (ImageView) v.findViewById(R.id.editPostImageView);

            // store the holder with the view.
            v.setTag(holder);

            // Stores the current row map on the name view; the else branch does the same for
            // reused views.
            holder.nameTextView.setTag(mItems.get(position));

        } else {
            ((ViewHolder) v.getTag()).nameTextView.setTag(mItems.get(position));
        }

        holder = (ViewHolder) v.getTag();
        HashMap<String, String> Result = (HashMap<String, String>) this.getItem(position);

        String photoUrl = Result.get("photo_url");
        final String nameString = Result.get("name");
        final String groupPostString = Result.get("group_post");
        final String dateString = Result.get("date");
        final String commentsCountString = Result.get("comments_count");
        final String isCensoredString = Result.get("is_censored");
        // The same map as Result, kept final so that click listeners read its ids when they are
        // clicked rather than when the row is bound.
        final HashMap<String, String> item = (HashMap<String, String>) getItem(position);

        String signedInUserId = Result.get("user_id");
        String signedInSpUserId = Result.get("sp_user_id");

        // sp_user_id must be present in every row, because equalsIgnoreCase is called on it; the
        // icon shows only when it equals the row's user_id, ignoring case.
        if (signedInSpUserId.equalsIgnoreCase(signedInUserId)){ // then this is the user's post. Show the edit icon
            holder.editPostImageView.setVisibility(View.VISIBLE);
            holder.editPostImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // group_posts_id is parsed only when the icon is tapped, so a non-numeric id
                    // fails at click time, not while the row is drawn.
                    final int group_posts_id = Integer.parseInt(item.get("group_posts_id"));
                    ((GroupPostListAdapterListener)mContext).showEditMenu(group_posts_id, groupPostString);
                }
            });
        }else{
            holder.editPostImageView.setVisibility(View.GONE);
        }

        if (nameString != null && !nameString.equalsIgnoreCase("null")) {
            holder.nameTextView.setText(nameString);
        }

        // Both branches set all three text colours and the comments visibility, so a reused row
        // never keeps the look of a censored or uncensored post it showed before.
        if (isCensoredString != null && !isCensoredString.equalsIgnoreCase("null")) {
            if (Integer.parseInt(isCensoredString) == 0){
                holder.nameTextView.setTextColor(mContext.getResources().getColor(R.color.list_item_text));
                holder.dateTextView.setTextColor(mContext.getResources().getColor(R.color.holo_light_icon_enabled));
                holder.postTextView.setTextColor(mContext.getResources().getColor(R.color.list_item_text));
                holder.commentsTextView.setVisibility(View.VISIBLE);

                if (groupPostString != null && !groupPostString.equalsIgnoreCase("null")) {
                    holder.postTextView.setText(groupPostString);
                }

                // For example, "0" shows the tap-to-comment prompt, "1" shows "1" plus the
                // singular suffix, and "7" shows "7" plus the plural suffix.
                if (commentsCountString != null && !commentsCountString.equalsIgnoreCase("null")) {
                    if(Integer.parseInt(commentsCountString) == 0){
                        holder.commentsTextView.setText(mContext.getString(R.string.touch_here_to_comment_));
                    }else if (Integer.parseInt(commentsCountString) == 1 ){
                        holder.commentsTextView.setText(commentsCountString + mContext.getString(R.string._comment));
                    }else{
                        holder.commentsTextView.setText(commentsCountString + mContext.getString(R.string._comments));
                    }
                }
            }else{
                holder.nameTextView.setTextColor(mContext.getResources().getColor(R.color.holo_light_icon_disabled));
                holder.dateTextView.setTextColor(mContext.getResources().getColor(R.color.holo_light_icon_disabled));
                holder.postTextView.setTextColor(mContext.getResources().getColor(R.color.holo_light_icon_disabled));
                holder.postTextView.setText(R.string.this_post_has_been_censored_by_the_group_moderators_);
                holder.commentsTextView.setVisibility(View.GONE);
            }
        }

        if (dateString != null && !dateString.equalsIgnoreCase("null")) {
            holder.dateTextView.setText(dateString);
        }



        // When the URL is missing or rejected, any pending Picasso load on this view is cancelled,
        // so an earlier row's photo cannot arrive late; then the image is cleared.
        if (photoUrl != null && !photoUrl.equalsIgnoreCase("null")) {
            try {
                Picasso.with(mContext).load(photoUrl).
                        placeholder(R.drawable.loading_16).
                        into(holder.byImageView);
            } catch (IllegalArgumentException e) {
                Picasso.with(mContext).cancelRequest(holder.byImageView);
                holder.byImageView.setImageDrawable(null);
            }
        } else {
            Picasso.with(mContext).cancelRequest(holder.byImageView);
            holder.byImageView.setImageDrawable(null);
        }

        // The menu is given the opposite of the post's current state: is_censored "0" passes 1,
        // and any other value passes 0. For example, a censored post ("1") calls
        // showModerateMenu(id, 0, text, user).
        if (mUserOperatorLevel < 4){
            holder.overflowImageView.setVisibility(View.VISIBLE);
            holder.overflowImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int is_censored_int = Integer.parseInt(item.get("is_censored"));
                    final int group_posts_id_int = Integer.parseInt(item.get("group_posts_id"));
                    final int user_id_int = Integer.parseInt(item.get("user_id"));

                    if (is_censored_int == 0){
                        // This post should be censored
                        ((GroupPostListAdapterListener)mContext).showModerateMenu(group_posts_id_int, 1, groupPostString, user_id_int);
                    }else{
                        ((GroupPostListAdapterListener)mContext).showModerateMenu(group_posts_id_int, 0, groupPostString, user_id_int);
                    }
                }
            });
        }else{
            holder.overflowImageView.setVisibility(View.GONE);
        }

        // Pass on the user id when user is clicked
        holder.nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ViewUserProfileActivity.class);
                // user_id is parsed when the name is tapped and must be an integer string.
                intent.putExtra("user_id", Integer.parseInt(item.get("user_id")));
                mContext.startActivity(intent);
            }
        });
        // Pass on the user id when user is clicked
        holder.byImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ViewUserProfileActivity.class);
                intent.putExtra("user_id", Integer.parseInt(item.get("user_id")));
                mContext.startActivity(intent);
            }
        });




        return v;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they are not stable when rows are added or cleared.
        return position;
    }

    /**
     * Caches the seven child views, so each inflated row is searched only once.
     */
    static class ViewHolder {
        public ImageView byImageView;
        public TextView nameTextView;

        public TextView postTextView;
        public TextView dateTextView;
        public TextView commentsTextView;
        public ImageView overflowImageView;
        public ImageView editPostImageView;
    }


}
