/*
 * Supplies the pages of a ViewPager that shows a user's photos, one ImageView per URL held in an
 * in-memory list. Callers fill the list with add and empty it with clear, and each change calls
 * notifyDataSetChanged. Because getItemPosition reports every page as gone, the pager then
 * rebuilds all pages from the list. Each page loads its image through Picasso and, on tap, opens
 * UserGalleryActivity at that photo's index for the given user id.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GalleryPagerAdapter extends PagerAdapter
{
    private static final String TAG = "GalleryPagerAdapter";

    private ArrayList<String> mUrls = new ArrayList<String>();

    private Context mContext;
    private int mUserId;
    private boolean mEditable;

    private float mViewWidth;

    /**
     * The context must be a ViewUserProfileActivity, because instantiateItem and the tap handler
     * cast it to that class to inflate pages and to start the gallery for a result.
     */
    public GalleryPagerAdapter(Context context, float viewWidth, boolean editable, int userId)
    {
        mContext = context;
        mViewWidth = viewWidth;
        mEditable = editable;
        mUserId = userId;
    }
    /** Add a photo URL to the ArrayList. */
    public void add(String url){
        mUrls.add(url);
        notifyDataSetChanged();
    }

    /** Delete all photo URLs in the ArrayList. */
    public void clear(){
        mUrls.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
	{
		Log.d(TAG, "Entered getCount");
		return mUrls.size();
	}

	@Override
	public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE makes the pager destroy and re-create every page after
        // notifyDataSetChanged, so added or cleared URLs show at once.
        return POSITION_NONE;
    }

	@Override
	public Object instantiateItem(ViewGroup container, final int pos)
    {
		Log.d(TAG, "Entered instantiateItem");
		final ImageView imageViewItem = (ImageView)((ViewUserProfileActivity) mContext).getLayoutInflater()
                .inflate(R.layout.gallery_preview_imageview, null);
        Picasso.with(mContext).load(mUrls.get(pos)).placeholder(R.drawable.loading_16).into(imageViewItem);
		
		imageViewItem.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
	        {
	            Toast.makeText((ViewUserProfileActivity) mContext, "Item: " + pos, Toast.LENGTH_SHORT).show();
	            Intent i = new Intent((ViewUserProfileActivity) mContext, UserGalleryActivity.class);
	            i.putExtra("user_id", mUserId);
	            Log.d(TAG, "mUserId: " + mUserId);
	            // goto carries the tapped page index, which is also the index into mUrls, so the
	            // gallery can open on that photo.
	            i.putExtra("goto", pos);
	            int requestCode = 4;
	            ((ViewUserProfileActivity) mContext).startActivityForResult(i, requestCode);
	        }
	    });

        container.addView(imageViewItem, 0);
        return imageViewItem;
    }

	@Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public float getPageWidth(int position)
    {
        // Every page gets the same fraction of the pager's width; for example, 0.5 lets two photos
        // share the visible width.
        return mViewWidth;
    }
    
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);
	}

    @Override
    public Parcelable saveState() {
        // Returning null saves no pager state; the pages are rebuilt from mUrls instead.
        return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }
}
