/*
 * Backs the notification list with an ordered list of string maps whose keys are the TAG_
 * constants of NotificationsActivity. The activity clears it and adds maps one at a time, and
 * every add or clear notifies the list. getView reuses rows through a ViewHolder, tints unread
 * rows, and builds an HTML sentence that starts with the bold sender name, using the action and
 * object codes. It loads the sender photo and an item image with Picasso. A code that the row
 * logic does not recognise turns the row into a prompt to update the app.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsListAdapter extends BaseAdapter {

    Context mContext;

    /**
     * Indexes in this list are the ListView positions, and getItemId simply returns the position.
     */
    private final ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();

    public interface NotificationsListAdapterListener{
    }

    public NotificationsListAdapter(Context context) {
        mContext = context;
    }

    public void add(HashMap<String, String> map) {
        mItems.add(map);
        notifyDataSetChanged();
    }

    public void clear(){
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        public ImageView byImageView;
        public TextView notificationTextView;
        public TextView dateTextView;
        public ImageView itemImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // New rows are inflated without a parent, and their holder is stored as the row tag so
        // recycled rows skip the findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.notification_item, null);

            holder = new ViewHolder();

            holder.byImageView = (ImageView) convertView.findViewById(R.id.byImageView);
            holder.notificationTextView = (TextView) convertView.findViewById(R.id.notificationTextView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
            convertView.setTag(holder);

            // On both paths the text view's tag is set to the map currently bound to the row.
            holder.notificationTextView.setTag(mItems.get(position));
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.notificationTextView.setTag(mItems.get(position));
        }

        HashMap<String, String> map = mItems.get(position);

        // Hide the item image until one is set
        holder.itemImageView.setVisibility(View.GONE);

        // photo_url, comment, date, name, title, video_id, image_url
        String _photoUrl = map.get(NotificationsActivity.TAG_PHOTO_URL);
        // An absent key gives null, and a JSON null that went through getString arrives as the
        // text "null", so each field below is checked for both.
        String _comment = map.get(NotificationsActivity.TAG_COMMENT);
        String _date = map.get(NotificationsActivity.TAG_DATE);
        String _title = map.get(NotificationsActivity.TAG_TITLE);
        String _name = map.get(NotificationsActivity.TAG_NAME);
        String _imageUrl = map.get(NotificationsActivity.TAG_IMAGE_URL);
        String _videoId = map.get(NotificationsActivity.TAG_VIDEO_ID);

        String _actionCode = map.get(NotificationsActivity.TAG_ACTION_CODE);
        String _objectCode = map.get(NotificationsActivity.TAG_OBJECT_CODE);

        String _isRead = map.get(NotificationsActivity.TAG_IS_READ);

        // set read or not read
        if (_isRead != null && !_isRead.equalsIgnoreCase("null")) {
            // A value of 0 tints the row as unread, and any other number clears the tint. Recycled
            // rows may still carry the previous row's background, which is why both cases set it.
            if (Integer.parseInt(_isRead) == 0) {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.exercise_mode_color_opacity_10));
            } else {
                convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }
        }

        // display according to action
        String _actionString = "";

        // build notification intro: the user's name in bold
        String introString = "";
        // The name is HTML-escaped because it goes through Html.fromHtml, e.g. "A&B" becomes
        // "A&amp;B".
        if (_name == null || _name.equalsIgnoreCase("null"))
            introString = "";
        else
            introString = TextUtils.htmlEncode(_name) + " ";

        // false when the notification type is unknown to this version
        boolean isUpdated = true;

        // A missing action code keeps isUpdated true with no action text. Codes 1 and 2 pick their
        // phrase, and any other code marks the row as unknown.
        if (_actionCode != null && !_actionCode.equalsIgnoreCase("null")) {
            switch (Integer.parseInt(_actionCode)) {
                case 1:
                    _actionString = mContext.getString(R.string.commented_on_);
                    break;
                case 2:
                    _actionString = mContext.getString(R.string.liked_);
                    break;
                default:
                    isUpdated = false;
                    break;
            }
        }

        // build the object string; the title is only shown for object code 1
        String objectString = "";

        // For example, name "Ann", action 1, object 2 and comment "nice" give bold "Ann ", then
        // the commented_on_ text, then the your_photo text, an empty bold title and ': "nice"'.
        // With object code 1, the bold part after the action is the item's title.
        if (_objectCode == null || _objectCode.equalsIgnoreCase("null"))
            _title = "";
        else {
            switch (Integer.parseInt(_objectCode)) {
                case 1:
                    break;
                case 2:
                    objectString = mContext.getString(R.string.your_photo);
                    _title = "";
                    break;
                case 3:
                    objectString = mContext.getString(R.string.your_post);
                    _title = "";
                    break;
                default:
                    _title = "";
                    isUpdated = false;
                    break;
            }
        }

        // if the title is null don't display it
        if (_title == null || _title.equalsIgnoreCase("null"))
            _title = "";

        // user photo
        if (_photoUrl != null && !_photoUrl.equalsIgnoreCase("null")) {
            try {
                // Picasso shows the placeholder while loading. load rejects a blank URL with
                // IllegalArgumentException, and in that case the photo view is hidden.
                Picasso.with(mContext).load(_photoUrl).placeholder(R.drawable.loading_16).into(holder.byImageView);
                holder.byImageView.setVisibility(View.VISIBLE);
            } catch (IllegalArgumentException e) {
                holder.byImageView.setVisibility(View.GONE);
            }
        } else
            holder.byImageView.setVisibility(View.GONE);

        // add string quotes around comment if it is one
        if (_comment == null || _comment.equalsIgnoreCase("null"))
            _comment = ".";
        else
            _comment = ": \"" + TextUtils.htmlEncode(_comment) + "\"";

        // date
        if (_date != null && !_date.equalsIgnoreCase("null")) {
            holder.dateTextView.setText(_date);
        }

        // known notification type: build the message, otherwise ask the user to update
        if (isUpdated){
            // create message
            holder.notificationTextView.setText(Html.fromHtml("<b>" + introString + "</b>"
                    + _actionString + objectString + "<b>" + TextUtils.htmlEncode(_title) + "</b>" + _comment));

            // video id
            if (_videoId != null && !_videoId.equalsIgnoreCase("null")) {
                // The thumbnail URL is built from the video id. The view is made visible whether
                // or not load accepts the URL.
                String videoImageUrl = "http://img.youtube.com/vi/" + _videoId + "/default.jpg";

                try {
                    Picasso.with(mContext).load(videoImageUrl).placeholder(R.drawable.loading_2x1).into(holder.itemImageView);
                } catch (IllegalArgumentException e) {
                }
                holder.itemImageView.setVisibility(View.VISIBLE);
            }

            // image url
            if (_imageUrl != null && !_imageUrl.equalsIgnoreCase("null")) {

                // image
                try {
                    // When both a video id and an image_url are present, this request is made last
                    // on the same view, so the image_url picture is the one that stays.
                    Picasso.with(mContext).load(_imageUrl).placeholder(R.drawable.loading_16).into(holder.itemImageView);
                } catch (IllegalArgumentException e) {
                }
                holder.itemImageView.setVisibility(View.VISIBLE);
            }
        }
        else{
            // A notification type that is not recognised hides both images and replaces the text
            // with the update prompt.
            holder.byImageView.setVisibility(View.GONE);
            holder.notificationTextView.setText(mContext.getString(R.string.please_update_to_read_notification));
            holder.itemImageView.setVisibility(View.GONE);
        }

        return convertView;
    }

}
