package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * Asks for more data when the list nears its end, with at most one request outstanding.
 */
public class EndlessScrollListener implements OnScrollListener {

	public interface EndlessScrollListenerListener{
	    void onScrollToEnd(int page, int visibleThreshold);
	}

	// The minimum amount of items to have below your current scroll position before loading more.
	private int visibleThreshold = 5;
	// The current offset index of data you have loaded
	private int currentPage = 0;
	// The total number of items in the dataset after the last load
	private int previousTotal = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;
	/**
	 * Must implement EndlessScrollListenerListener; it is cast when a load is requested. The
	 * no-argument constructor leaves it null.
	 */
	private Context mContext;

	public EndlessScrollListener() {
	}
	public EndlessScrollListener(Context context, int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
		mContext = context;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// If it’s still loading, we check to see if the dataset count has
		// changed, if so we conclude it has finished loading and update the current page
		// number and total item count.
		if (loading && (totalItemCount > previousTotal)) {
			loading = false;
			previousTotal = totalItemCount;
			// The first request after the initial data asks for page 1.
			currentPage++;
		}

		// If it isn’t currently loading, we check to see if we have breached
		// the visibleThreshold and need to reload more data.
		// If we do need to reload some more data, we notify the context via onScrollToEnd.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			((EndlessScrollListenerListener) mContext).onScrollToEnd(currentPage, visibleThreshold);
			
			// Stays loading until the item count grows. A load that adds nothing stops all further
			// requests. For example, with total 50, 10 visible and threshold 5, a request fires
			// once firstVisibleItem reaches 35.
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}
}
