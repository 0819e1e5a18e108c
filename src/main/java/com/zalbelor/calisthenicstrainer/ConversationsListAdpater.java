/*
 * Backs a ListView of conversations, each a string map added through add and removed by clear.
 * getView reuses rows through a ViewHolder tag and sets the other user's photo, name, last message
 * and date when present. By comparing the sender id with the user id given to the constructor, it
 * shows a reply icon for the user's own last messages and tints unread incoming ones.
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

/**
 * List adapter for conversation rows.
 * 
 * Each row holds the other user's photo and name, the last message and its date.
 */

public class ConversationsListAdpater extends BaseAdapter {
	
	private final ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();
	
	Context mContext;
	
	/**
	 * The current user's id, compared with each row's from_id to decide whether the last message
	 * was sent by this user.
	 */
	int user_id;
	
	public interface ConversationsListAdpaterListener{
	}
	
	
	public ConversationsListAdpater(Context context, int user_id) {
		mContext = context;
		this.user_id = user_id;
	}

	public void add(HashMap<String,String> map) {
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
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		//Inflate a new row only when there is no recycled view
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.conversation_item, null);
	                
			ViewHolder holder = new ViewHolder();
			
	        holder.withImageView	=	(ImageView)	convertView.findViewById(R.id.withImageView);
	        holder.nameTextView 	=	(TextView)	convertView.findViewById(R.id.nameTextView);
	        holder.messageTextView 	=	(TextView)	convertView.findViewById(R.id.messageTextView);
	        holder.replyImageView 	=	(ImageView)	convertView.findViewById(R.id.replyImageView);
	        holder.dateTextView 	=	(TextView)	convertView.findViewById(R.id.dateTextView);
	 
	        // Tags, the ViewHolder itself is the tag, the ViewHolder follows the row, but we have to fetch the data again according to the position
	        convertView.setTag(holder);
	        
	        // The name view carries the row's map; the else branch updates it when the view is
	        // recycled.
	        holder.nameTextView.setTag(mItems.get(position));

		}
		else{
	        ((ViewHolder)convertView.getTag()).nameTextView.setTag(mItems.get(position));
		}
		
	   
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		
		
		String photoUrl = item.get("photo_url");
		String name = item.get("name");
		String message = item.get("message");
		String date = item.get("date");
		String from_id = item.get("from_id");
		String is_read = item.get("is_read");
		
		
		//Set photo url

		if (photoUrl != null ) {

			try {
			// Picasso throws IllegalArgumentException for an unusable path; the view is then
			// cleared and any pending load is cancelled.
			Picasso.with(mContext).load(photoUrl).placeholder(R.drawable.loading_16)
					.into(holder.withImageView);
			} catch (IllegalArgumentException e) {
				// invalid URL
				Picasso.with(mContext).cancelRequest(holder.withImageView);
				holder.withImageView.setImageDrawable(null);
			}
		}
		
		
		
		if (name != null) {
			holder.nameTextView.setText(name);
		}
		
		
		if (message != null) {
			holder.messageTextView.setText(message);
		}
		
		if (date != null) {
			holder.dateTextView.setText(date);
		}

		
		if (from_id != null) {
			// parseInt throws NumberFormatException if from_id is not numeric.
			int fromId = Integer.parseInt(from_id);
			
			// For example, with user_id 7, from_id "7" shows the reply icon on a transparent
			// background, while from_id "9" with is_read "0" hides the icon and tints the row.
			if(user_id == fromId){
				holder.replyImageView.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
			}else{
				holder.replyImageView.setVisibility(View.GONE);
		
				if(is_read != null){
					// is_read 0 means unread and gets the tint; any other number is transparent.
					int isRead = Integer.parseInt(is_read);
					if(isRead == 0){
						convertView.setBackgroundColor(mContext.getResources().getColor(R.color.exercise_mode_color_opacity_10));
					}else{
						convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
					}
				}
			}
		}

		return convertView;
	}
	
	
	
	
	/**
	 * Cached as the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView withImageView;
		public TextView nameTextView;
		public TextView messageTextView;
		public ImageView replyImageView; 
		public TextView dateTextView;
	}
}
