/*
 * Backs a scrolling list of Project rows. It keeps projects in an in-memory list, and each mutator
 * calls notifyDataSetChanged so the attached view redraws. getView inflates a row or reuses a
 * recycled one, caches the row's child views in a ViewHolder stored as the row's tag, and then
 * fills name, user, thumbnail, progress, level and focus from the project at that position.
 * Thumbnails come first from an image file in the app's files directory, then from a drawable
 * resource, and are hidden otherwise. The level switch runs before the focus switch, so the focus
 * switch can overwrite the level label.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectListAdapter extends BaseAdapter {

	/**
	 * The only data store: positions given to getItem, getView and remove index straight into it.
	 */
	private final List<Project> mItems = new ArrayList<Project>();
	Context mContext;

	public ProjectListAdapter(Context context) {
		mContext = context;
	}

	public void add(Project project) {
		mItems.add(project);
		this.notifyDataSetChanged();
	}

	/**
	 * The int argument selects List.remove(int), so this removes by position, not by project; a
	 * position outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public void remove( int id ){
		mItems.remove( id );
		this.notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the live list itself, so changes made through it reach the adapter without calling
	 * notifyDataSetChanged; the caller must refresh the view.
	 */
	public List<Project> getArrayList() {
		return mItems;
	}

	@Override
	public Object getItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public long getItemId(int i) {
		// Ids are positions, so an item's id shifts down by one after an earlier item is removed.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A null view means no recycled row is available; the findViewById lookups run only here
		// and are reused later through the tag.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.project_list_item, null);

			final ViewHolder holder = new ViewHolder();

			holder.projectNameTextView = (TextView) view
					.findViewById(R.id.projectNameTextView);
			holder.usernameTextView = (TextView) view
					.findViewById(R.id.usernameTextView);
			holder.okBanner= (ImageView) view.findViewById( R.id.okBanner);
			holder.progressBar= (ProgressBar) view.findViewById( R.id.progressBar);
			holder.levelTextView= (TextView) view.findViewById( R.id.levelTextView);
			holder.focusTextView= (TextView) view.findViewById( R.id.focusTextView);
			holder.infoTextView= (TextView) view.findViewById( R.id.infoTextView);
			holder.thumbnailImageView= (ImageView) view.findViewById( R.id.thumbnailImageView);

			view.setTag( holder );
			holder.projectNameTextView.setTag(mItems.get(i));
		} else {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Refreshed on the recycled path too, so the name view's tag always holds the project
			// now shown rather than the row's previous one.
			holder.projectNameTextView.setTag(mItems.get(i));
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		final Project project = (Project) getItem(i);
		holder.projectNameTextView.setText(project.getName());
		holder.usernameTextView.setText( project.getUserName() );

		// Every branch sets visibility explicitly because a recycled row may still carry the
		// previous project's thumbnail state.
		if( project.getImageFileName() != null ){
			holder.thumbnailImageView.setVisibility( View.VISIBLE );
			File file= new File( mContext.getFilesDir().getAbsolutePath(), project.getImageFileName() );
			try{
				Picasso.with( mContext ).load( file ).into( holder.thumbnailImageView );
			}catch( IllegalArgumentException e ){
				holder.thumbnailImageView.setVisibility( View.GONE );
			}

		}
		else if( project.getDrawableResId() != 0 ){
			holder.thumbnailImageView.setVisibility( View.VISIBLE );
			try{
				Picasso.with( mContext ).load( project.getDrawableResId() ).into( holder.thumbnailImageView );
			}
			catch( IllegalArgumentException ex ){
				holder.thumbnailImageView.setVisibility( View.GONE );
			}
		}
		else{
			holder.thumbnailImageView.setVisibility( View.GONE );
		}

		int progress= project.getProgress();
		// Progress is read as a percentage, and the max is reset on every bind; only exactly 100
		// shows the banner, so 99 leaves it INVISIBLE, which keeps its layout space, unlike GONE.
		holder.progressBar.setMax(100);
		holder.progressBar.setProgress(progress);

		if( progress == 100 ){
			holder.okBanner.setVisibility( View.VISIBLE );
		}
		else{
			holder.okBanner.setVisibility( View.INVISIBLE );
		}

		// The info view is hidden on every path through this method.
		holder.infoTextView.setVisibility( View.GONE );

		//Set Level Data: 1 beginner, 2 intermediate, 3 advanced
		switch ( project.getLevel() ){
			case 1:
				holder.levelTextView.setText( R.string.beginner_caps);
				holder.levelTextView.setTextColor( mContext.getResources().getColor(R.color.beginner_green));
				holder.levelTextView.setVisibility( View.VISIBLE );
				holder.focusTextView.setVisibility( View.VISIBLE );
				break;
			case 2:
				holder.levelTextView.setText( R.string.intermediate_caps);
				holder.levelTextView.setTextColor( mContext.getResources().getColor(R.color.intermediate_yellow ));
				holder.levelTextView.setVisibility( View.VISIBLE );
				holder.focusTextView.setVisibility( View.VISIBLE );
				break;
			case 3:
				holder.levelTextView.setText( R.string.advanced_caps);
				holder.levelTextView.setTextColor( mContext.getResources().getColor(R.color.advanced_red ));
				holder.levelTextView.setVisibility( View.VISIBLE );
				holder.focusTextView.setVisibility( View.VISIBLE );
				break;
			// For a level outside 1 to 3, such as 0, focus is hidden and the level view shows a
			// hint instead: userId 0 gets the edit hint, and any other user gets the download
			// hint.
			default:
				holder.infoTextView.setVisibility( View.GONE );
				holder.focusTextView.setVisibility( View.GONE );
				holder.levelTextView.setTextColor( mContext.getResources().getColor( R.color.beginner_green ) );
				if( project.getUserId() == 0 ) {
					holder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));
				}
				else{
					holder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));
				}
				break;
		}
		//Set Focus Data: 1 full body, 2 upper body, 3 lower body, 4 core
		switch( project.getFocus() ){
			case 1:
				holder.focusTextView.setText( R.string.full_body_caps );
				holder.focusTextView.setTextColor( mContext.getResources().getColor( R.color.full_body ) );
				break;
			case 2:
				holder.focusTextView.setText( R.string.upper_body_caps );
				holder.focusTextView.setTextColor( mContext.getResources().getColor( R.color.upper_body ) );
				break;
			case 3:
				holder.focusTextView.setText( R.string.lower_body_caps );
				holder.focusTextView.setTextColor( mContext.getResources().getColor( R.color.lower_body ) );
				break;
			case 4:
				holder.focusTextView.setText( R.string.core_caps );
				holder.focusTextView.setTextColor( mContext.getResources().getColor( R.color.core ) );
				break;
			// An unknown focus rewrites the level view with the same hint, replacing a valid label
			// set above; for example, level 2 with focus 0 shows the hint in green, not the
			// intermediate label in yellow. When the level was unknown, a focus of 1 to 4 still
			// sets the focus text, but the view stays hidden.
			default:
				holder.infoTextView.setVisibility( View.GONE );
				holder.focusTextView.setVisibility( View.GONE );
				if( project.getUserId() == 0 ) {
					holder.levelTextView.setTextColor( mContext.getResources().getColor( R.color.beginner_green ) );
					holder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));
				}
				else{
					holder.levelTextView.setTextColor( mContext.getResources().getColor( R.color.beginner_green ) );
					holder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));
				}
				break;
		}

		return view;
	}

	/**
	 * Caches a row's child views so they are looked up only once, when the row is first inflated.
	 */
	static class ViewHolder {
		public TextView projectNameTextView;
		public TextView usernameTextView;
		public ImageView thumbnailImageView;
		public TextView focusTextView;
		public TextView levelTextView;
		public TextView infoTextView;
		public ImageView okBanner;
		public ProgressBar progressBar;
	}
}
