/*
 * Backs a chat-style list in which each row is a map of string fields. getView inflates
 * message_item on every call and fills it. A map with loading_message shows only that text in the
 * date view; otherwise the message and date are copied when present. from_id is compared with the
 * constructor's user_id to label the row and choose which side filler shows. add and clear notify
 * the list so it redraws.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesListAdapter extends BaseAdapter {
	
	public interface MessagesListAdapterListener { };
	
	private final ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();
	Context mContext;
	int user_id;
	String with_name;
	
	public MessagesListAdapter(Context context, int user_id, String with_name){
		this.mContext = context;
		this.user_id = user_id;
		this.with_name = with_name;
	}
	
	public void add(HashMap<String, String> message) {
		mItems.add(message);
		notifyDataSetChanged(); // update the adapter
	}
	
	public void clear() {
		mItems.clear();
		notifyDataSetChanged(); // update the adapter
	}
	
	@Override
	public long getItemId(int position) {
		// The item id is simply the row position.
		return position;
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
		
		// Inflate the view
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.message_item, null);
		
		// Misc
		HashMap<String,String> h = mItems.get(position);
		
		// Match the IDs to the layout
		View leftFiller = (View) layout.findViewById(R.id.leftFillerView);
		View rightFiller = (View) layout.findViewById(R.id.rightFillerView);
		TextView nameText = (TextView) layout.findViewById(R.id.nameTextView);
		TextView messageText = (TextView) layout.findViewById(R.id.messageTextView);
		TextView dateText = (TextView) layout.findViewById(R.id.dateTextView);

        String from_id = h.get("from_id");
		String loading_message = h.get("loading_message");

		// Loading rows hide the name and message views, leaving the loading text in the date view.
		if(loading_message != null){
			dateText.setText(loading_message);	
			messageText.setVisibility(View.GONE);
			nameText.setVisibility(View.GONE);
		}else{
			// message
			String message = h.get("message");
			// date
			String date = h.get("date"); 
			
			if(message != null) messageText.setText(message);	
			if(date != null) dateText.setText(date);	
		}

		if(from_id != null){
			// from_id must be numeric, or parseInt throws. With user_id 7, "7" shows "you wrote"
			// with the left filler, while "3" shows with_name followed by the wrote string with
			// the right filler.
			int from_int = Integer.parseInt(from_id);
			if(this.user_id == from_int){
				nameText.setText(R.string.you_wrote_);
				leftFiller.setVisibility(View.VISIBLE);
				rightFiller.setVisibility(View.GONE);
			}else{
				nameText.setText(with_name + mContext.getString(R.string._wrote_));
				leftFiller.setVisibility(View.GONE);
				rightFiller.setVisibility(View.VISIBLE);
			}	
		}
		
		return layout;
	
	}	
	
}
