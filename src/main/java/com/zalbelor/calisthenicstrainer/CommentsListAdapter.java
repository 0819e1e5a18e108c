/*
 * Backs a ListView of comments, each held as a string map added through add and removed by clear.
 * getView reuses recycled rows through a ViewHolder kept as the row tag and fills in photo, name,
 * comment and date, treating a missing value or the literal text "null" as absent for the photo,
 * name, comment and date. Only comments marked as the current user's show an overflow icon, whose
 * click calls showEditDeleteMenu on the context, cast to the listener interface. Taps on the photo
 * or name open the author's profile.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentsListAdapter extends BaseAdapter {

	private static final String TAG = "CommentsListAdapter";

	/**
	 * Only the value "true", in any letter case, makes the overflow icon visible.
	 */
	public static final String TAG_BY_THIS_USER = "by_this_user";

	private final ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();
	
	Context mContext;
	
	/**
	 * Passed back unchanged to the listener so the host knows which page the comment came from.
	 */
	int page;
	
	/**
	 * The context given to the constructor must implement this interface, otherwise the overflow
	 * click throws ClassCastException.
	 */
	public interface CommentsListAdapterListener{
		public void showEditDeleteMenu(int page, int commentId, String comment, int itemId);
	}
	
	public CommentsListAdapter(Context context, int page) {
		mContext = context;
		this.page = page;
	}

	public void add(HashMap<String,String> map) {
		mItems.add(map);
		// Each add notifies the list, so adding n comments triggers n refreshes.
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
		// The position doubles as the id, so ids shift whenever the list is cleared or reordered.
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
	        convertView = inflater.inflate(R.layout.comments_item, null);
	                
			ViewHolder holder = new ViewHolder();
			
	        holder.byImageView		=	(ImageView)	convertView.findViewById(R.id.byImageView);
	        holder.nameTextView 	=	(TextView)	convertView.findViewById(R.id.nameTextView);
	        holder.commentTextView 	=	(TextView)	convertView.findViewById(R.id.commentTextView);
	        holder.dateTextView 	=	(TextView)	convertView.findViewById(R.id.dateTextView);
	        holder.overflowImageView=	(ImageView)	convertView.findViewById(R.id.overflowImageView);
	        
	        
	        // Tags, the ViewHolder itself is the tag, the ViewHolder follows the row, but we have to fetch the data again according to the position
	        convertView.setTag(holder);
	        
	        // The name view carries the row's map; the else branch updates it when a view is
	        // recycled for a new position.
	        holder.nameTextView.setTag(mItems.get(position));

		}
		else{
	        ((ViewHolder)convertView.getTag()).nameTextView.setTag(mItems.get(position));
		}
		
	   
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		
		
		//Set photo url
		
		String photoUrl = item.get("photo_url");
		
		// Server values can arrive as the text "null", which is treated like a missing URL.
		if (photoUrl != null && !photoUrl.equalsIgnoreCase("null")) {

			try {
			// Picasso rejects an unusable path with IllegalArgumentException; the view is then
			// cleared.
			Picasso.with(mContext).load(photoUrl).placeholder(R.drawable.loading_16)
					.into(holder.byImageView);
			} catch (IllegalArgumentException e) {
				// invalid URL
				Picasso.with(mContext).cancelRequest(holder.byImageView);
				holder.byImageView.setImageDrawable(null);
			}
		} else {
			Picasso.with(mContext).cancelRequest(holder.byImageView);
			holder.byImageView.setImageDrawable(null);
		}
		
		String name = item.get("name");
		
		if (name != null && !name.equalsIgnoreCase("null")) {
			holder.nameTextView.setText(name);
		} else {
			// Setting empty text clears a name left over from the row this view showed before.
			holder.nameTextView.setText("");
		}
		
		
		String comment = item.get("comment");
		
		if (comment != null && !comment.equalsIgnoreCase("null")) {
			holder.commentTextView.setText(comment);
		} else {
			holder.commentTextView.setText("");
		}
		
		String date = item.get("date");
		
		if (date != null && !date.equalsIgnoreCase("null")) {
			holder.dateTextView.setText(date);
		}
		
		String byThisUser = item.get(TAG_BY_THIS_USER);
		if (byThisUser != null && !byThisUser.equalsIgnoreCase("null")) {
			if(byThisUser.equalsIgnoreCase("true")){
				holder.overflowImageView.setVisibility(View.VISIBLE);
				holder.overflowImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						Log.d(TAG, "Entered holder.overflowImageView.setOnClickListener");

						// The ids are parsed only at click time, so a non-numeric id throws
						// NumberFormatException then, not while the row is drawn.
						int commentId = Integer.parseInt((String) item.get("id"));
						int itemId = Integer.parseInt((String) item.get("item_id"));
						
						String comment = item.get("comment");
						
						((CommentsListAdapterListener) mContext).showEditDeleteMenu(page, commentId, comment, itemId);
					
					}
				});
				
			}else{
				holder.overflowImageView.setVisibility(View.GONE);
			}
		}
		

		// The photo and the name open the same profile screen; the user id is parsed on each tap.
		holder.byImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ViewUserProfileActivity.class);
				intent.putExtra("user_id", Integer.parseInt(item.get("user_id")));
				mContext.startActivity(intent);
			}
		});
		
		holder.nameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ViewUserProfileActivity.class);
				intent.putExtra("user_id", Integer.parseInt(item.get("user_id")));
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}
	
	
	
	
	/**
	 * Cached as the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView byImageView;
		public TextView nameTextView;
		public TextView commentTextView;
		public TextView dateTextView;
		public ImageView overflowImageView; //TAG_BY_THIS_USER
	}
}
