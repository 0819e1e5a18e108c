/*
 * Full-screen dialog that fetches a JSON list of image URLs from the backgrounds server address,
 * shows them as image rows, and hands the tapped URL to the hosting activity before closing.
 * onCreateView starts LoadImages, whose doInBackground fills mItemsList through
 * updateHashMapJSONdata. Its onPostExecute, run on the main thread, then copies that list into the
 * adapter and installs the click listener. The host activity must implement
 * BackgroundSelectFragmentListener, because the click handler casts getActivity() to it.
 */
package com.zalbelor.calisthenicstrainer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSelectFragment extends DialogFragment
{
	// Constants
    private static final String TAG = "BackgroundSelectFragment";
	/**
	 * Result codes returned by updateHashMapJSONdata and switched on in onPostExecute.
	 */
	private static final int DB_RESULT_FAIL = 0;
	private static final int DB_RESULT_OK = 1;
	private static final int DB_RESULT_EMPTY = 2;
	private static final String TAG_ITEMS = "items";
	private static final String TAG_URL = "url";

	// JSON
	JSONParser jsonParser = new JSONParser();
	private JSONArray mItems = null;

	// Array to hold items
	private ArrayList<String> mItemsList;

	// UI
	private ListView listView;
	private BackgroundSelectAdapter mAdapter;

	// Creates a new instance of this dialog fragment
	public static BackgroundSelectFragment newInstance()
	{
		BackgroundSelectFragment frag = new BackgroundSelectFragment();
		return frag;
	}

	// Inflate and configure the view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Remove title bar
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				    
		View view = inflater.inflate(R.layout.background_select_fragment, container);
		        
		listView = (ListView)view.findViewById(R.id.listView);
		        		
		mAdapter = new BackgroundSelectAdapter(getActivity());
				
		// Starting the task before setAdapter works because onPostExecute is posted to the main
		// thread, so it runs only after this method returns and the adapter is attached.
		new LoadImages().execute();
		
		listView.setAdapter(mAdapter);
		
		return view;        
	}

	// Call-Back method to get the Message form other Activity
	public interface BackgroundSelectFragmentListener
	{
	    void onFinishBackgroundSelectFragment(String url);
	}
	
	// Load remote image urls into the list
	public class LoadImages extends AsyncTask<Void, Void, Integer>
	{
		@Override
	    protected void onPreExecute()
	    {
			super.onPreExecute();
	    }

		@Override
		protected Integer doInBackground(Void... params)
		{
			return updateHashMapJSONdata();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			
			// On EMPTY the adapter is cleared. On FAIL nothing changes and no click listener is
			// installed, so the list stays empty and taps do nothing.
			switch (result)
			{
				case DB_RESULT_OK:
					populateList();					
					
					break;
				case DB_RESULT_EMPTY:
                    mAdapter.clear();

					break;
				case DB_RESULT_FAIL:
				default:
					break;
			}
		}			
	}
	
	// Get JSON array of items form server.
	public int updateHashMapJSONdata()
	{
		// Build an array list of files
		mItemsList = new ArrayList<String>();

		// Called from doInBackground, so this blocking network fetch stays off the main thread.
		JSONObject json = jsonParser.getJSONFromUrl(Globals.GET_BACKGROUNDS_URL);
        Log.d("Loading items...", json.toString());

        try
		{
            mItems = json.getJSONArray(TAG_ITEMS);
			// An empty "items" array returns EMPTY before the loop runs, leaving mItemsList empty.
			if (mItems.length() == 0)
			{
                return DB_RESULT_EMPTY;
			}
			
            // Loop through all items
			for (int i = 0; i < mItems.length(); i++)
			{
				// Each element must be an object with a "url" string. A missing key throws
				// JSONException, and the whole result becomes FAIL even if earlier URLs were
				// already added to the list.
				JSONObject c = mItems.getJSONObject(i);
                				
				// Store the item url
				String url = c.getString(TAG_URL);
				mItemsList.add(url);
			}				
			return DB_RESULT_OK;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return DB_RESULT_FAIL;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return DB_RESULT_FAIL;
		}
	}

	/**
	 * Rebuilds the adapter from mItemsList and only afterwards enables item clicks, so a tap maps
	 * its position to a URL that is already loaded.
	 */
	private void populateList()
	{
		// Clear any existing list
		mAdapter.clear();

		// Add each url to the adapter
		for (String url:mItemsList)
		{
			 mAdapter.add(url);			
		}
		 			
		mAdapter.notifyDataSetChanged();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes the adapter's list, which holds the URLs in the order the
				// server returned them.
				String selectedItem = (String)mAdapter.getItem(position);
                ((BackgroundSelectFragmentListener) getActivity()).onFinishBackgroundSelectFragment(selectedItem);
	        	dismiss();
			}
		});
	}

    @Override
    public void onResume()
    {
        final Window window = getDialog().getWindow();

        // Make the dialog fill the screen
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Call super onResume after sizing
        super.onResume();
    }

}
