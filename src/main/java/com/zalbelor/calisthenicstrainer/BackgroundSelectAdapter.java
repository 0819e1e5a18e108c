package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows a list of image URLs as picture rows. Each row shows a placeholder until Picasso finishes
 * loading its image.
 */
public class BackgroundSelectAdapter extends BaseAdapter
{
	Context mContext;

	private final ArrayList<String> mItems = new ArrayList<String>();

	public BackgroundSelectAdapter(Context context)
	{
		mContext = context;
	}

	static class ViewHolder
	{
		public ImageView imageView;
	}

	// Add item to adapter
	public void add(String url)
	{
		mItems.add(url);
		// Every add triggers a refresh, so adding n URLs one by one refreshes the list n times.
		notifyDataSetChanged();
	}

	// Clear adapter
	public void clear()
	{
		mItems.clear();
		notifyDataSetChanged();
	}

	// Get item from position
	@Override
	public Object getItem(int i)
	{
		return mItems.get(i);
	}

	// Get item id from position
	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift whenever the items are cleared and refilled.
		return position;
	}

	// Return list size
	@Override
	public int getCount()
	{
		return mItems.size();
	}

	// Return the view for a specific item within the list
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		String itemImage = (String) this.getItem(position);

		// A new row is inflated on every call and convertView is ignored, so every row reloads its
		// image when it scrolls back into view.
		LinearLayout item = (LinearLayout)((LayoutInflater)mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.background_select_list_item, null);

		ImageView imageView = (ImageView) item.findViewById(R.id.imageView);
				
		try
		{
			Picasso.with(mContext).load(itemImage).placeholder(R.drawable.loading_2x1).into(imageView);
		}
		catch (IllegalArgumentException e)
		{
			// Invalid image url: leave the item without an image
		}
		
		return item;
	}
}
