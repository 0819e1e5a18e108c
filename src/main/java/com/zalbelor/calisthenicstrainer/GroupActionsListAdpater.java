/*
 * Turns a list of group action records, each a map of strings, into list rows for a
 * BaseAdapter-backed list. add and clear change the backing list and notify the list so it
 * redraws. getView reuses row views through a ViewHolder and maps the integer action_code to an
 * icon and a sentence built from the doer, a phrase, the affected name and a suffix. It shows a
 * photo thumbnail only for action code 11 when a usable photo URL is present.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupActionsListAdpater extends BaseAdapter{

    private static final String TAG = "GroupActionsListAdpater";

    /**
     * Used to inflate row layouts, resolve strings and give Picasso its context; it is set once in
     * the constructor.
     */
    Context mContext;

    /**
     * Backing rows, kept in the order they were added; getCount, getItem and getView all read this
     * list.
     */
    private final ArrayList<HashMap<String, String>> mItems = new ArrayList<>();

    public GroupActionsListAdpater(Context context) {
        this.mContext = context;
    }

    /**
     * Each call appends one row and refreshes the list at once, so adding many rows triggers one
     * refresh per row.
     */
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
        // Returns the raw map for the row; an out-of-range position throws
        // IndexOutOfBoundsException from ArrayList.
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
            v = inflater.inflate(R.layout.group_action_item, null);

            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.thumbnailImageView = (ImageView) v.findViewById(R.id.thumbnailImageView);
            holder.notificationTextView = (TextView) v.findViewById(R.id.notificationTextView);
            holder.dateTextView = (TextView) v.findViewById(R.id.dateTextView);
            holder.imageView = (ImageView) v.findViewById(R.id.imageView);

            // store the holder with the view.
            v.setTag(holder);

            // Stores the current row's map on the notification view; the else branch does the same
            // for recycled views, so the tag always matches the row being bound.
            holder.notificationTextView.setTag(mItems.get(position));

        }else{
            ((ViewHolder)v.getTag()).notificationTextView.setTag(mItems.get(position));
        }

        // Read back from the tag on both paths, so the code below works the same for new and
        // reused rows.
        holder = (ViewHolder) v.getTag();

        HashMap<String, String> Result = (HashMap<String, String>) this.getItem(position);
        String actionCode = Result.get("action_code");
        String dateString = Result.get("date");
        String senderName = Result.get("doer");
        String photoUrl = Result.get("photo_url");
        String affectedName = Result.get("affected");
        String notificationString = null;
        String string2 = null;
        String affectedNameString = null;

        // action_code must be a decimal integer string, because parseInt throws
        // NumberFormatException on null or other text; code 9 and codes above 12 fall to default.
        switch (Integer.parseInt(actionCode)){

            // Codes 1 to 3 share the suffix string and differ only in phrase and icon; the icon is
            // set here, so each case overwrites the icon left by a reused row.
            case 1:
                notificationString = mContext.getString(R.string._censored_somebodys_post);
                affectedNameString = affectedName;
                string2 = mContext.getString(R.string._s_post_);
                holder.imageView.setImageResource(R.drawable.stop_hand_24);
                break;

            case 2:
                notificationString = mContext.getString(R.string._allowed_somebodys_post);
                affectedNameString = affectedName;
                string2 = mContext.getString(R.string._s_post_);
                holder.imageView.setImageResource(R.drawable.thumbs_up_24);
                break;

            case 3:
                notificationString = mContext.getString(R.string._deleted_somebodys_post);
                affectedNameString = affectedName;
                string2 = mContext.getString(R.string._s_post_);
                holder.imageView.setImageResource(R.drawable.stop_hand_24);
                break;

            case 4:
                notificationString = mContext.getString(R.string._banned_);
                affectedNameString = affectedName;
                string2 = ".";
                holder.imageView.setImageResource(R.drawable.remove_user_ff0000_24);
                break;


            case 5:
                notificationString = mContext.getString(R.string._unbanned_);
                affectedNameString = affectedName;
                string2 = ".";
                holder.imageView.setImageResource(R.drawable.checked_user_24);
                break;


            case 6:
                notificationString = mContext.getString(R.string._made_somebody_an_operator);
                affectedNameString = affectedName;
                string2 = mContext.getString(R.string._an_operator_);
                holder.imageView.setImageResource(R.drawable.shield_ops_24);
                break;

            case 7:
                notificationString = mContext.getString(R.string._took_administrative_privileges_from_);
                affectedNameString = affectedName;
                string2 = ".";
                holder.imageView.setImageResource(R.drawable.shield_gray_paper_24);
                break;

            case 8:
                notificationString = mContext.getString(R.string._made_somebody_a_moderator);
                affectedNameString = affectedName;
                string2 = mContext.getString(R.string._a_moderator_);
                holder.imageView.setImageResource(R.drawable.shield_mods_24);
                break;


            case 10:
                notificationString = mContext.getString(R.string._transfered_foundership_to_);
                affectedNameString = affectedName;
                string2 = ".";
                holder.imageView.setImageResource(R.drawable.shield_found_24);
                break;


            // Codes 11 and 12 describe the doer alone, so the affected name and suffix are empty
            // strings and drop out of the joined sentence.
            case 11:
                notificationString = mContext.getString(R.string._joined_the_group_);
                affectedNameString = "";
                string2 = "";
                holder.imageView.setImageResource(R.drawable.add_user_24);
                break;

            case 12:
                notificationString = mContext.getString(R.string._left_the_group_);
                affectedNameString = "";
                string2 = "";
                holder.imageView.setImageResource(R.drawable.remove_user_000000_24);
                break;

            default:
                affectedNameString = affectedName;
                break;
        }

        try {
            // For example, case 4 builds doer + banned phrase + affected + "." and case 11 builds
            // doer + joined phrase + "" + "".
            String notificationText = senderName + notificationString + affectedNameString + string2;
            holder.notificationTextView.setText(notificationText);
            holder.dateTextView.setText(dateString);
        }catch (NullPointerException e){
            holder.notificationTextView.setVisibility(View.GONE);
            holder.dateTextView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
        }




        // The thumbnail is only for join actions (code 11), and it needs a URL that is neither
        // null nor the text "null".
        if (Integer.parseInt(actionCode) == 11 && photoUrl != null){
            if (!photoUrl.equalsIgnoreCase("null")){
                holder.thumbnailImageView.setVisibility(View.VISIBLE);
                try {
                    // The loading drawable shows until Picasso fills the view; if Picasso rejects
                    // the URL with IllegalArgumentException, the thumbnail is hidden instead.
                    Picasso.with(mContext).load(photoUrl).placeholder(R.drawable.loading_16).into(holder.thumbnailImageView);
                }catch (IllegalArgumentException e){
                    holder.thumbnailImageView.setVisibility(View.GONE);
                }

            }else{
                holder.thumbnailImageView.setVisibility(View.GONE);
            }
        }else{
            // Hides the thumbnail explicitly so that a reused view from an earlier join row does
            // not keep showing its photo.
            holder.thumbnailImageView.setVisibility(View.GONE);

        }




        return v;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, so an id is only valid until rows are added or cleared.
        return position;
    }

    /**
     * Holds the four child views found at inflation, so findViewById runs once per inflated row
     * and not on every bind.
     */
    static class ViewHolder {
        public ImageView thumbnailImageView;
        public TextView notificationTextView;
        public TextView dateTextView;
        public ImageView imageView;
    }


}
