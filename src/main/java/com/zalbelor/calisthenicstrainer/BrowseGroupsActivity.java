/*
 * Shows a list of groups loaded from the server, with an optional location filter that the user
 * narrows through country, state and city dialogs filled from the GeoNames endpoints held in
 * Globals. onCreate checks the stored login, builds the list header and footer, and starts the
 * country load and the first group load. Picking a country loads its states, and picking a state
 * loads its cities. Every change to the picks recomputes the most specific filter in
 * setCurrentLocation and calls loadGroups, which cancels any earlier group load before starting a
 * new one. The AsyncTask subclasses read and write the activity's view and selection fields
 * directly, so they run only against this activity instance.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers as a SaveListsTask listener, so onFinishSaveListsTask is its only hook
 * into that task's completion.
 */
public class BrowseGroupsActivity extends FragmentActivity implements SaveListsTask.SaveListsTaskListener {
	
	// constants
	private static final String TAG = "BrowseGroupsActivity";
    /**
     * Only VIEW_GROUP_REQUEST is passed to startActivityForResult below, and onActivityResult
     * reloads whatever code comes back.
     */
    private static final int EDIT_GROUP_REQUEST = 1; 
    private static final int VIEW_GROUP_REQUEST = 2;
	
	/**
	 * One parser instance is shared by every group and location task, each of which calls it from
	 * its own background thread.
	 */
	JSONParser jsonParser = new JSONParser();
	/**
	 * The handles are kept so that a newer load can cancel an older one of the same or a dependent
	 * kind before its results reach the UI.
	 */
	private AsyncTask loadCountriesTask, loadStatesTask, loadCitiesTask, loadGroupsTask;

	/**
	 * Each selection map is either empty or holds exactly "name" and "geonameId" for the chosen
	 * place.
	 */
	HashMap<String,String> selectedCity = new HashMap<String, String>();
	HashMap<String,String> selectedCountry = new HashMap<String, String>();
	HashMap<String,String> selectedState = new HashMap<String, String>();
	/**
	 * Copy of the most specific non-empty selection plus a "location_param" key naming the server
	 * column ("city_id", "state_id" or "country_id"), or empty when no place is chosen.
	 */
	HashMap<String,String> currentLocationFilter = new HashMap<String, String>();
	
	LinearLayout chooseCountryLinearLayout, chooseStateLinearLayout, chooseCityLinearLayout;
	LinearLayout locationFilterInfoLinearLayout;
	TextView locationFilterInfoTextView, chooseCountryTextView, chooseStateTextView, chooseCityTextView;
	ImageView locationFilterInfoCloseImageView;
	/**
	 * Enabled text colours, captured before the selectors are greyed out so that each enable
	 * method can restore them.
	 */
	ColorStateList originalTextViewColor;
	
	//JSON Element ids from Response of php script:
	
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_LOCATION_PARAM = "location_param";
    private static final String TAG_GEONAME_ID = "geoname_id";
    private static final String TAG_COUNTRY_ID = "country_id";
    private static final String TAG_STATE_ID = "state_id";
    private static final String TAG_CITY_ID = "city_id";
    public static final String TAG_ITEMS = "items";
	public static final String TAG_GROUP_ID = "group_id";    
	public static final String TAG_GROUP_NAME = "group_name";
	public static final String TAG_MEMBERSHIP_ID = "membership_id";
	public static final String TAG_OPERATOR_LEVEL = "operator_level";
	public static final String TAG_IS_BANNED = "is_banned";
	public static final String TAG_GROUP_PHOTO_URL = "group_photo_url";
	public static final String TAG_MEMBERS = "members";
	public static final String TAG_CREATED_ON = "created_on";

	
	// components
	private LinearLayout retryLayout, overflowButtonContainer;
	private Button retryButton;
	private ProgressBar progressBar, footerProgressBar;
	private ProgressDialog pDialog;
	private ListView listView;
	private TextView appTitleBar, noResultsTextView; 
	private SharedPreferences sp; 		
	private Context mContext;
	/**
	 * Zero means no stored login, which sends the user to the launcher instead of loading groups.
	 */
	private int thisUserId;
	private GroupsListAdapter mAdapter;
	/**
	 * Sent to the server as the "order" parameter; onCreate sets it to 1 and nothing in this class
	 * changes it.
	 */
	private int sortBy;
	private PopupMenu popupOptionsMenu;
	private AdView mAdView;
	private View recentButtonUnderline, popularButtonUnderline;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// super
		super.onCreate(savedInstanceState);
		
		// design
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_user_profile);
		
		// variables
		sp = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE); 
		// Falls back to 0 when the preferences file has no user id, which the auth check below
		// treats as logged out.
		thisUserId = sp.getInt("user_id",0);
		sortBy = 1;
		mContext = this;
		
		// auth
		if(thisUserId==0){
			Log.d(TAG,"NO AUTH. redirecting to login...");
			Toast.makeText(getApplicationContext(), getString(R.string.please_log_in), Toast.LENGTH_LONG).show();
        	Bundle bundle = new Bundle();
        	bundle.putSerializable("activity", BrowseGroupsActivity.class);
			Intent intent = new Intent(mContext, LauncherPagerActivity.class);
			intent.putExtra("redirect", bundle);
			intent.putExtra("goto", 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);						
			// Returning right after finish keeps the rest of onCreate from building views and
			// starting network tasks for an activity that is closing.
			finish();
			return;
		}
		
		// design
		listView = (ListView) findViewById(R.id.listView);
		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);
		retryLayout =  (LinearLayout) findViewById(R.id.retryLayout);
		retryButton =  (Button) findViewById(R.id.retryButton);
		progressBar =  (ProgressBar) findViewById(R.id.progressBar);
        mAdView = (AdView) findViewById(R.id.adView);
        // Globals builds the ad request; onResume later decides whether the banner is shown.
        AdRequest adRequest = Globals.getInstance().buildAdRequest();
		mAdView.loadAd(adRequest);

		// The list stays hidden until LoadGroups.onPreExecute makes it visible, and the retry
		// layout appears only through showRetry.
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);
		appTitleBar.setText(R.string.groups);
		
		// show popup menu when options is clicked
		overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Globals.getInstance().showCommunityPopup(v, mContext);
			}
		});
				
		// get application preferences
		getSharedPreferences("settingsPrefs", MODE_PRIVATE);
		
        // listview header and footer
        LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.browse_groups_activity_header, null);
        // configureHeader must run before the header is attached, and it also starts the country
        // load.
        configureHeader(headerLayout);
		// The header is added as a non-selectable row, which shifts every group row's list
		// position up by one relative to its adapter index.
		listView.addHeaderView(headerLayout, null, false);
        
        // The footer holds the "no groups" message and the spinner that LoadGroups toggles while
        // fetching.
        LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.community_page_footer, null);
		noResultsTextView = (TextView) footerLayout.findViewById(R.id.noResultsTextView);
		footerProgressBar = (ProgressBar) footerLayout.findViewById(R.id.footerProgressBar);
		noResultsTextView.setText(getString(R.string.no_groups_found));
		noResultsTextView.setVisibility(View.GONE);
		footerProgressBar.setVisibility(View.GONE);
		listView.addFooterView(footerLayout, null, false);

		// adapter
		mAdapter = new GroupsListAdapter(mContext);
		listView.setAdapter(mAdapter);
		
		// load home list
		loadGroups();
		
	}
	
	/**
	 * Looks up the header's views, sets their starting visibility, wires the tab and
	 * location-filter buttons, and starts the country list load.
	 */
	private void configureHeader(LinearLayout headerLayout) {
		
		// buttons
		
		View findGroupsUnderline = headerLayout.findViewById(R.id.findGroupsUnderline);
		LinearLayout myGroupsLayout = (LinearLayout) headerLayout.findViewById(R.id.myGroupsLayout);
		View myGroupsUnderline = headerLayout.findViewById(R.id.myGroupsUnderline);
		final Button groupsInYourCityButton = (Button) headerLayout.findViewById(R.id.groupsInYourCityButton);
		final Button newGroupButton = (Button) headerLayout.findViewById(R.id.newGroupButton);
		final LinearLayout groupsInYourCityLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.groupsInYourCityLinearLayout);
		final TextView groupsInYourCityTextView = (TextView) headerLayout.findViewById(R.id.groupsInYourCityTextView);
		locationFilterInfoLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.locationFilterInfoLinearLayout);
		locationFilterInfoTextView = (TextView) headerLayout.findViewById(R.id.locationFilterInfoTextView);
		locationFilterInfoCloseImageView = (ImageView) headerLayout.findViewById(R.id.locationFilterInfoCloseImageView);
		
		chooseCountryLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.chooseCountryLinearLayout);
		chooseCountryTextView = (TextView) headerLayout.findViewById(R.id.chooseCountryTextView);
		chooseStateLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.chooseStateLinearLayout);
		chooseStateTextView = (TextView) headerLayout.findViewById(R.id.chooseStateTextView);
		chooseCityLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.chooseCityLinearLayout);
		chooseCityTextView = (TextView) headerLayout.findViewById(R.id.chooseCityTextView);
		
		findGroupsUnderline.setVisibility(View.VISIBLE);
		myGroupsUnderline.setVisibility(View.INVISIBLE);
		groupsInYourCityButton.setVisibility(View.VISIBLE);
		newGroupButton.setVisibility(View.GONE);
		groupsInYourCityLinearLayout.setVisibility(View.GONE);
		locationFilterInfoLinearLayout.setVisibility(View.GONE);
		
		// Switching to the other tab opens MyGroupsActivity and finishes this one instead of
		// keeping both on the back stack.
		myGroupsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		    	Intent intent = new Intent(mContext, MyGroupsActivity.class);
				mContext.startActivity(intent);		
				finish();
			}
		});
		
		// The city button and the location picker layout are shown one at a time; this listener
		// swaps the button for the picker.
		groupsInYourCityButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				groupsInYourCityButton.setVisibility(View.GONE);
				groupsInYourCityLinearLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Collapses the picker back to the button without touching the current selections, so an
		// active filter stays in place.
		groupsInYourCityTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				groupsInYourCityButton.setVisibility(View.VISIBLE);
				groupsInYourCityLinearLayout.setVisibility(View.GONE);				
			}
		});
		
	
		// Clearing the country cascades through the state and city clears, which ends in
		// setCurrentLocation and a single reload with no filter.
		locationFilterInfoCloseImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				clearCountrySelect();
				groupsInYourCityButton.setVisibility(View.VISIBLE);
				groupsInYourCityLinearLayout.setVisibility(View.GONE);				
			}
		});
		
		// choose a location dropdown lists
		
				originalTextViewColor = chooseCityTextView.getTextColors();
				
				disableCountrySelect();
				disableStateSelect();
				disableCitySelect();
		
				// The states and cities selectors stay disabled until a country and then a state
				// are picked.
				loadCountriesTask = new LoadCountries().execute();
		
	}
	
	/**
	 * Requests focus for the dialog's search box and re-runs the adapter's filter on every text
	 * change, so the list narrows as the user types.
	 */
	static void addTextFilter(EditText editText, SimpleAdapter adapter) {
    	
		editText.requestFocus();					
		editText.addTextChangedListener(new TextWatcher() {
             
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
 
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    	
    }
	
	/**
	 * Clearing the city is the end of every clear chain and the only one that calls
	 * setCurrentLocation, so each clear triggers exactly one group reload.
	 */
	private void clearCitySelect() {
		chooseCityTextView.setText(R.string.location_choose_a_city);
		selectedCity.clear();
		setCurrentLocation();
	}
	
	/**
	 * Also disables the state selector, since no state list applies without a country.
	 */
	private void clearCountrySelect() {
		chooseCountryTextView.setText(R.string.location_choose_a_country);
		selectedCountry.clear();
		disableStateSelect();
		clearStateSelect();
	}

	/**
	 * Disables the city selector and then clears it, which recomputes the filter from whatever
	 * country is still selected.
	 */
	private void clearStateSelect() {
		chooseStateTextView.setText(R.string.location_choose_a_state);
		selectedState.clear();
		disableCitySelect();
		clearCitySelect();
	}

	/**
	 * Greyed-out, non-clickable state; the click listener set by enableCitySelect stays attached
	 * but does not fire while the view is not clickable.
	 */
	private void disableCitySelect() {
		chooseCityLinearLayout.setClickable(false);
		chooseCityTextView.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
	}
	
	private void disableCountrySelect() {
		chooseCountryLinearLayout.setClickable(false);
		chooseCountryTextView.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
	}

	private void disableStateSelect() {
		chooseStateLinearLayout.setClickable(false);
		chooseStateTextView.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
	}

	/**
	 * Sorts the fetched cities, binds "name" to the visible text and "geonameId" to a hidden view,
	 * then re-enables the selector with a click listener that opens a searchable dialog over that
	 * adapter.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void enableCitySelect(ArrayList<HashMap<String,String>> items) {
		
		ArrayList<HashMap<String,String>> sortedList = sortList(items);
        
        final SimpleAdapter adapter = new SimpleAdapter(
            mContext, sortedList,
            R.layout.simple_list_item_1_hidden_field,
            new String[] { "name", "geonameId" }, 
            new int[] { R.id.text1, R.id.hiddenTextView });
    
		chooseCityLinearLayout.setClickable(true);
		chooseCityTextView.setTextColor(originalTextViewColor);
		chooseCityTextView.setText(getResources().getString(R.string.location_choose_a_city));

		// Each call replaces the previous listener, so only the latest city list is offered.
		chooseCityLinearLayout.setOnClickListener(new View.OnClickListener() {
		
		     @Override
		     public void onClick(View v) {  
		    	 
		    	// A new dialog and header are built on every click, but they all share the one
		    	// adapter created above.
		    	final Dialog dialog = new Dialog(mContext);
		     	dialog.setContentView(R.layout.dialog_list);
		     	final ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);	
		     	dialog.setCancelable(true);
		 		dialog.setTitle(R.string.location_choose_a_city);
			    
			    LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_header_with_edittext, null);
			    EditText editText = (EditText) headerLayout.findViewById(R.id.editText1);
			    TextView textView1 = (TextView) headerLayout.findViewById(R.id.text1);
			    // The header's text row offers "no city", which clears the pick rather than
			    // selecting an entry.
			    textView1.setText(R.string.location_no_city);

			    textView1.setOnClickListener(new View.OnClickListener() {
				
				     @Override
				     public void onClick(View v) {
				    	 clearCitySelect();
				    	 dialog.dismiss();
				     }
			    });

				// The header is added before setAdapter, which older ListView versions require.
				addTextFilter(editText,adapter);
			    dialogListView.addHeaderView(headerLayout);
		     	
				// Name and id are read back from the clicked row's own views rather than by
				// position, so the choice stays correct after the search filter has reordered or
				// shortened the list.
				dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> a, View v, int i, long l){ 
					    LinearLayout layout = (LinearLayout)v;
					    TextView hiddenTextView = (TextView) layout.findViewById(R.id.hiddenTextView);
					    TextView textView1 = (TextView) layout.findViewById(R.id.text1);
					    String geonameId = hiddenTextView.getText().toString();
					    String name = textView1.getText().toString();
					    selectCity(name,geonameId);
					    dialog.dismiss();
					}
					
				});
		     	
		     	dialogListView.setAdapter(adapter);
		        dialog.show();
		     	
		     }
		});
	}

	/**
	 * Same dialog pattern as the city selector, applied to the country list and ending in
	 * selectCountry.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void enableCountrySelect(ArrayList<HashMap<String,String>> items) {
		
		ArrayList<HashMap<String,String>> sortedList = sortList(items);
        
        final SimpleAdapter adapter = new SimpleAdapter(
            mContext, sortedList,
            R.layout.simple_list_item_1_hidden_field,
            new String[] { "name", "geonameId" }, 
            new int[] { R.id.text1, R.id.hiddenTextView });
    
		chooseCountryLinearLayout.setClickable(true);
		chooseCountryTextView.setTextColor(originalTextViewColor);
		chooseCountryTextView.setText(getResources().getString(R.string.location_choose_a_country));

		chooseCountryLinearLayout.setOnClickListener(new View.OnClickListener() {
		
		     @Override
		     public void onClick(View v) {  
		    	 
		    	final Dialog dialog = new Dialog(mContext);
		     	dialog.setContentView(R.layout.dialog_list);
		     	final ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);	
		     	dialog.setCancelable(true);
		 		dialog.setTitle(R.string.location_choose_a_country);
			    
			    LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_header_with_edittext, null);
			    EditText editText = (EditText) headerLayout.findViewById(R.id.editText1);
			    TextView textView1 = (TextView) headerLayout.findViewById(R.id.text1);
			    textView1.setText(R.string.location_no_country);

			    textView1.setOnClickListener(new View.OnClickListener() {
				
				     @Override
				     public void onClick(View v) {
				    	 clearCountrySelect();
				    	 dialog.dismiss();
				     }
			    });

				addTextFilter(editText,adapter);
			    dialogListView.addHeaderView(headerLayout);
		     	
				dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
					@Override
					public void onItemClick(AdapterView<?> a, View v, int i, long l){ 
					    LinearLayout layout = (LinearLayout)v;
					    TextView hiddenTextView = (TextView) layout.findViewById(R.id.hiddenTextView);
					    TextView textView1 = (TextView) layout.findViewById(R.id.text1);
					    String geonameId = hiddenTextView.getText().toString();
					    String name = textView1.getText().toString();
					    selectCountry(name,geonameId);
					    dialog.dismiss();
					}
					
				});
		     	
		     	dialogListView.setAdapter(adapter);
		        dialog.show();
		     	
		     }
		});
	}

	/**
	 * Same dialog pattern as the city selector, applied to the state list and ending in
	 * selectState.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void enableStateSelect(ArrayList<HashMap<String,String>> items) {
		
		ArrayList<HashMap<String,String>> sortedList = sortList(items);
        
        final SimpleAdapter adapter = new SimpleAdapter(
            mContext, sortedList,
            R.layout.simple_list_item_1_hidden_field,
            new String[] { "name", "geonameId" }, 
            new int[] { R.id.text1, R.id.hiddenTextView });
    
		chooseStateLinearLayout.setClickable(true);
		chooseStateTextView.setTextColor(originalTextViewColor);
		chooseStateTextView.setText(getResources().getString(R.string.location_choose_a_state));

		chooseStateLinearLayout.setOnClickListener(new View.OnClickListener() {
		
		     @Override
		     public void onClick(View v) {  
		    	 
		    	final Dialog dialog = new Dialog(mContext);
		     	dialog.setContentView(R.layout.dialog_list);
		     	final ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);	
		     	dialog.setCancelable(true);
		 		dialog.setTitle(R.string.location_choose_a_state);
			    
			    LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_header_with_edittext, null);
			    EditText editText = (EditText) headerLayout.findViewById(R.id.editText1);
			    TextView textView1 = (TextView) headerLayout.findViewById(R.id.text1);
			    textView1.setText(R.string.location_no_state);

			    textView1.setOnClickListener(new View.OnClickListener() {
				
				     @Override
				     public void onClick(View v) {
				    	 clearStateSelect();
				    	 dialog.dismiss();
				     }
			    });
			    
				addTextFilter(editText,adapter);
			    dialogListView.addHeaderView(headerLayout);
		     	
				dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
					@Override
					public void onItemClick(AdapterView<?> a, View v, int i, long l){ 
					    LinearLayout layout = (LinearLayout)v;
					    TextView hiddenTextView = (TextView) layout.findViewById(R.id.hiddenTextView);
					    TextView textView1 = (TextView) layout.findViewById(R.id.text1);
					    String geonameId = hiddenTextView.getText().toString();
					    String name = textView1.getText().toString();
					    selectState(name,geonameId);
					    dialog.dismiss();
					}
					
				});
		     	
		     	dialogListView.setAdapter(adapter);
		        dialog.show();
		     	
		     }
		});
	}

	/**
	 * Storing the city and calling setCurrentLocation makes the city the active filter and reloads
	 * groups.
	 */
	private void selectCity(String name, String geonameId) {
		chooseCityTextView.setText(name);
		selectedCity.put("name", name);
		selectedCity.put("geonameId", geonameId);
		setCurrentLocation();
	}

	/**
	 * The map is filled before clearStateSelect, whose chain reaches setCurrentLocation, so that
	 * reload already filters by the new country; the state list for this country is fetched
	 * afterwards.
	 */
	private void selectCountry(final String name, String geonameId) {
		chooseCountryTextView.setText(name);
		selectedCountry.put("name", name);
		selectedCountry.put("geonameId", geonameId);
		clearStateSelect();
		loadStatesTask = new LoadStates().execute(geonameId);
	}

	/**
	 * As in selectCountry, the state is stored first so the reload triggered by clearCitySelect
	 * filters by it, and then the cities of this state are requested.
	 */
	private void selectState(final String name, String geonameId) {
		chooseStateTextView.setText(name);
		selectedState.put("name", name);
		selectedState.put("geonameId", geonameId);
		clearCitySelect();
		loadCitiesTask = new LoadCities().execute(geonameId);
	}

	/**
	 * Chooses the most specific non-empty selection, city before state before country, publishes
	 * it in the info bar, and always reloads groups.
	 */
	@SuppressWarnings("unchecked")
	private void setCurrentLocation() {
		if(!selectedCity.isEmpty()){
			// The selection is cloned before adding "location_param", so the selection maps keep
			// only their name and id. For example, with a country and a state picked and no city,
			// the filter becomes the state's map plus location_param "state_id".
			currentLocationFilter = (HashMap<String, String>) selectedCity.clone();
			currentLocationFilter.put("location_param", "city_id");
		} else if(!selectedState.isEmpty()){
			currentLocationFilter = (HashMap<String, String>) selectedState.clone();
			currentLocationFilter.put("location_param", "state_id");
		} else if(!selectedCountry.isEmpty()){
			currentLocationFilter = (HashMap<String, String>) selectedCountry.clone();
			currentLocationFilter.put("location_param", "country_id");
		} else {
			// Clearing in place works because the field always holds its own clone or its initial
			// map, never one of the selection maps.
			currentLocationFilter.clear();
		}
		
		if(!currentLocationFilter.isEmpty()){
			String name = currentLocationFilter.get("name");
			locationFilterInfoLinearLayout.setVisibility(View.VISIBLE);
			locationFilterInfoTextView.setText(getString(R.string.groups_in_) + " " + name);
		} else {
			locationFilterInfoLinearLayout.setVisibility(View.GONE);
		}
		
		
		// The reload runs even when the filter did not change, such as clearing an already empty
		// city.
		loadGroups();
	}

    /**
     * Sorts the list in place by "name" with String.compareTo and returns the same list object;
     * the order is by UTF-16 code unit, so every capitalised name comes before any lowercase one,
     * and an entry without a name throws NullPointerException.
     */
    static ArrayList<HashMap<String,String>> sortList(ArrayList<HashMap<String,String>> items){
    	Collections.sort(items, new Comparator<HashMap<String,String>>() {
    	    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
    	        return lhs.get("name").compareTo(rhs.get("name"));
    	    }
    	});
    	return items;
    }
	
	/**
	 * Any return, from a group screen or elsewhere, reloads the list with the current filter,
	 * whatever the request or result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    loadGroups();
	}
	
	/**
	 * Entry point for every group reload; it cancels the running load, reads the current filter
	 * and starts a fresh LoadGroups task on the shared adapter.
	 */
	public void loadGroups() {
		if(loadGroupsTask!=null){
			// Cancelling with interrupt means the older task's onPostExecute does not run, so its
			// results cannot be appended after the newer task has cleared the adapter.
			loadGroupsTask.cancel(true);
		}
		String locationParam = null;
		String geonameId = null;	
		// Both keys must be present; otherwise the request carries null location values and the
		// server gets no location restriction.
		if(currentLocationFilter!=null&&currentLocationFilter.containsKey("location_param")&&currentLocationFilter.containsKey("geonameId")){
			locationParam = currentLocationFilter.get("location_param");
			geonameId = currentLocationFilter.get("geonameId");
		}
		loadGroupsTask = new LoadGroups(mAdapter).execute(locationParam,geonameId);
	}
	
	/**
	 * Swaps the list and spinner for the retry layout; the retry button runs the same loadGroups
	 * path, so any filter in place is kept.
	 */
	public void showRetry(){
		retryLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadGroups();
			}
		});
	}

	/**
	 * Called by SaveListsTask when it finishes; it returns to the launcher on "goto" 4 and shows a
	 * restart message if starting that activity throws.
	 */
	@Override
	public void onFinishSaveListsTask() {
		try {
			Intent intent = new Intent(mContext, LauncherPagerActivity.class);
			intent.putExtra("goto", 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch(Exception e){
			Globals globals = Globals.getInstance();
			if(globals!=null){
				globals.showInformationDialog(mContext, "Critical error", "Please restart the app.");
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Globals stores the activity's list state before the framework saves its own bundle.
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(outState);         
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// List state comes back from Globals, and the "activity_that_was_killed" flag is reset
		// with a synchronous commit before the framework restores views.
		Globals.getInstance().getListsOutstate(this);
		SharedPreferences preferences = getSharedPreferences("ActivtyResultsPrefsFile",	MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("activity_that_was_killed", false);
		editor.commit();
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// The banner is shown only when Globals reports a network connection, and the ad view is
		// resumed after the activity itself.
		Globals globals = Globals.getInstance();
		if(globals.isConnected(mContext)){
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onPause() {
		// The ad view is paused before the activity and destroyed in onDestroy before the
		// superclass call, mirroring onResume's order.
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
	
    /**
     * Fetches one page of groups for the given location parameter and geoname id, then fills the
     * adapter on the UI thread or routes the server's status code to the matching handler.
     */
    private class LoadGroups extends AsyncTask<String, Void, Integer> {		

		GroupsListAdapter adapter;
    	/**
    	 * Filled only in doInBackground and read only in onPostExecute, so the two threads never
    	 * touch it at the same time.
    	 */
    	ArrayList<HashMap<String,String>> mItemsList = new ArrayList<HashMap<String, String>>();
    			
    	public LoadGroups(GroupsListAdapter adapter) {			
			this.adapter = adapter;
		}

		@Override
    	protected void onPreExecute() {
			super.onPreExecute();
	    	// Clearing here, on the UI thread, empties the list before the request starts; the
	    	// spinner in the footer stands in for the rows until results arrive.
	    	adapter.clear();
	    	retryLayout.setVisibility(View.GONE);
	    	listView.setVisibility(View.VISIBLE);
	    	noResultsTextView.setVisibility(View.GONE);
	    	footerProgressBar.setVisibility(View.VISIBLE);  	
    	}
 
    	@Override
    	protected Integer doInBackground(String... args) {
    	// Stays 0 unless the response carries a success value; 0 falls through to the retry
    	// screen.
    	int success = 0;
    	
    	String locationParam = args[0];
    	String geonameId = args[1];

		Log.d(TAG,"location_param: " + locationParam);
		Log.d(TAG,"geoname_id: " + geonameId);
    	    
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    // Location values may be null when no filter is active; credentials come straight from the
	    // login preferences on every request.
	    params.add(new BasicNameValuePair("order", sortBy + ""));	    
	    params.add(new BasicNameValuePair("location_param",locationParam)); 
	    params.add(new BasicNameValuePair("geoname_id",geonameId)); 
	    params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id",0)+""));
	    params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password","")));
	    params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
	    params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
	    	
	    Log.d("request!", "starting");

		try {
	        // The request is a POST to Globals.LIST_GROUPS_URL, sending the sort order, location
	        // filter, credentials, app version and the device's time-zone id.
	        JSONObject json = jsonParser.makeHttpRequest(Globals.LIST_GROUPS_URL, "POST", params);
	    	Log.d("Loading items...", json.toString());
	        success = json.getInt(TAG_SUCCESS);
			
	    	// getJSONArray throws JSONException when the "items" key is missing, which the catch
	    	// below turns into a return of 0 and so a retry screen.
	    	if (json.getJSONArray(TAG_ITEMS) != null) {
	    	    JSONArray items = json.getJSONArray(TAG_ITEMS);
	    	    for (int i = 0; i < items.length(); i++) {
	    	        JSONObject obj = items.getJSONObject(i);
	    	        int groupId = obj.getInt(TAG_GROUP_ID);
    	        	String groupName = obj.getString(TAG_GROUP_NAME);
    	        	int members = obj.getInt(TAG_MEMBERS);
    	        	String groupPhotoUrl = obj.getString(TAG_GROUP_PHOTO_URL);
    	        	String createdOn = obj.getString(TAG_CREATED_ON);
    	    		
    	        	// operator
    	        	int membershipId = obj.getInt(TAG_MEMBERSHIP_ID);
    	        	String operatorLevelString=null,isBannedString=null;
    	        	if(membershipId!=0){
    	        	    int operatorLevel = obj.getInt(TAG_OPERATOR_LEVEL);
    	        	    int isBanned = obj.getInt(TAG_IS_BANNED);
    	        	    operatorLevelString = operatorLevel + "";
    	        	    isBannedString = isBanned + "";
    	        	}
    	    		
    				HashMap<String,String> obj2;
    		    	obj2 = new HashMap<String, String>();
    	            // adding each child node to HashMap key => value
    				obj2.put(TAG_GROUP_ID, groupId + "");
    	            obj2.put(TAG_GROUP_NAME, groupName);
    	            obj2.put(TAG_MEMBERS, members + "");
    	            obj2.put(TAG_GROUP_PHOTO_URL, groupPhotoUrl);
    	            obj2.put(TAG_CREATED_ON, createdOn);
    	            obj2.put(TAG_MEMBERSHIP_ID, membershipId + "");
    	            // When membershipId is 0, the operator level is stored as the text "null",
    	            // whereas the ban flag is stored as a real null.
    	            obj2.put(TAG_OPERATOR_LEVEL, operatorLevelString + "");
    	            obj2.put(TAG_IS_BANNED, isBannedString);
	    	        mItemsList.add(obj2);
	    	     
	    	    }
	    	}
			
		    
			} catch (JSONException e) {
			// Any parse or network failure discards the partial list and returns 0.
			e.printStackTrace();
		    return 0;
	
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

    	 return success;
    	}
    	 
    	@Override
    	protected void onPostExecute(final Integer success) {
    		super.onPostExecute(success);		
    	    int command = 1;
    	    if (success != command) {
	    	    switch (success) {
	    	        case 666: 
	    	           Globals.getInstance().forceUpdate(mContext);
	    	            break;
				case 66:  	 
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;
	    	    	 default: 
	    	       		showRetry();
	    	    }
    	    } else {
    	    	// An empty successful response shows the "no groups" text in the footer instead of
    	    	// rows.
    	    	if (mItemsList.isEmpty()){
    	    		noResultsTextView.setVisibility(View.VISIBLE);		
        		} else {
        			noResultsTextView.setVisibility(View.GONE);
        			for(HashMap<String, String> map: mItemsList){ 
        				adapter.add(map);
        			}
        			// The listeners are attached on every successful load and reference this
        			// task's adapter, which is the activity's single shared adapter.
        			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	            @SuppressWarnings("unchecked")
        	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        	    				// Subtracting one undoes the header row's offset: the first group
        	    				// sits at list position 1 and adapter index 0.
        	    				int groupId = Integer.parseInt(((HashMap<String, String>) adapter.getItem(position-1)).get(TAG_GROUP_ID));
        	    				Intent intent = new Intent(mContext, GroupActivity.class);			
        						intent.putExtra("group_id", groupId);
        	    				startActivityForResult(intent, VIEW_GROUP_REQUEST);
        	    				Log.d(TAG, "Starting activity...");
        	            }
        	        });
        			
        			// Returning true marks long presses as handled, so they do nothing and never
        			// fall through to the normal click.
        			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	            
        				@Override
        				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        					
        					// consume the long click
        					return true;
        				}
        				
        			});
        		}
        		// The footer spinner is hidden only on the success path; on failures the retry
        		// screen hides the whole list instead.
        		footerProgressBar.setVisibility(View.GONE); 
    	    }
    	}
    }
    

    /**
     * Fetches the full country list and either enables the country selector with it or shows a
     * load failure in its place.
     */
    class LoadCountries extends AsyncTask<String, String, ArrayList<HashMap<String,String>>> {
    
   	@Override
    	protected void onPreExecute() {
    	   super.onPreExecute();
    	   disableCountrySelect();
    	   // The selector shows a "loading" label in a highlight colour and stays unclickable
    	   // until onPostExecute enables it.
    	   chooseCountryTextView.setText(getResources().getString(R.string.loading));
    	   chooseCountryTextView.setTextColor(getResources().getColor(R.color.exercise_mode_color));
    	   // A fresh country list cancels pending state and city loads, so late results from an
    	   // earlier country cannot re-enable those selectors.
    	   if(loadStatesTask!=null){
    		   loadStatesTask.cancel(true);
    	   }
    	   if(loadCitiesTask!=null){
    		   loadCitiesTask.cancel(true);
    	   }
    	}
   
    @SuppressWarnings({ "unchecked", "unused" })
	@Override
   	protected ArrayList<HashMap<String,String>> doInBackground(String... args) {
	   	
	    try {
    
		    // building Parameters
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("username","YOUR_GEONAMES_USERNAME"));
		    // Place names are requested in the device's language.
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	       
		    JSONObject json = jsonParser.makeHttpRequest(Globals.GEONAMES_COUNTRY_WEBSERVICE, "GET", params);
		    ArrayList<HashMap<String,String>> childrenList = new ArrayList<HashMap<String, String>>();
		    
		    // A missing "geonames" array throws JSONException, which the catch turns into a null
		    // result and a failure label.
		    if(json.getJSONArray("geonames")!=null){
	    	    JSONArray geonames = json.getJSONArray("geonames");
	    	    for (int i = 0; i < geonames.length(); i++) {
	    	        JSONObject obj = geonames.getJSONObject(i);
	    	        HashMap<String,String> obj2;
			    	obj2 = new HashMap<String, String>();
			    	String name = obj.getString("countryName");
	    	        // Country names are read from "countryName", passed through Globals.toIso88591
	    	        // and stored with their geoname id under the same keys the dialog adapter
	    	        // binds.
	    	        obj2.put("name", Globals.getInstance().toIso88591(name));
	    			obj2.put("geonameId", obj.getString("geonameId"));
	    	        childrenList.add(obj2);
	    	    }
	    	}    
		    
		    return childrenList;

	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    // A null result, rather than an empty list, is what tells onPostExecute the load failed.
	    return null;
		
	   }  
   	
       /**
        * On failure the selector stays disabled, as set in onPreExecute; an empty list still
        * enables it with no entries.
        */
       protected void onPostExecute(ArrayList<HashMap<String,String>> childrenList) {
       	super.onPostExecute(childrenList);
       	if(childrenList!=null){
       		enableCountrySelect(childrenList);
       	} else {
       		chooseCountryTextView.setText(getString(R.string.failed_to_load_list));
       	}
       	
       }
    }
    
    /**
     * Fetches the child places of the chosen country's geoname id, used here as the state list.
     */
    class LoadStates extends AsyncTask<String, String, ArrayList<HashMap<String,String>>> {
    
   	@Override
    	protected void onPreExecute() {
    	   super.onPreExecute();
    	   disableStateSelect();
    	   chooseStateTextView.setText(getResources().getString(R.string.loading));
    	   chooseStateTextView.setTextColor(getResources().getColor(R.color.exercise_mode_color));
    	   // A new state list cancels any pending city load, since those cities belong to the
    	   // previous state.
    	   if(loadCitiesTask!=null){
    		   loadCitiesTask.cancel(true);
    	   }
    	}
   
    @SuppressWarnings({ "unchecked", "unused" })
	@Override
   	protected ArrayList<HashMap<String,String>> doInBackground(String... args) {
	   	
	    try {
	    	
	    	// The parent id is the only argument, passed from selectCountry.
	    	String geonameId = args[0];
    
		    // building Parameters
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("geonameId",geonameId));
		    params.add(new BasicNameValuePair("username","YOUR_GEONAMES_USERNAME"));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	       
		    // States come from the children endpoint and use the "name" field, unlike the
		    // countries' "countryName".
		    JSONObject json = jsonParser.makeHttpRequest(Globals.GEONAMES_CHILDREN_WEBSERVICE, "GET", params);
		    ArrayList<HashMap<String,String>> childrenList = new ArrayList<HashMap<String, String>>();
		    
		    if(json.getJSONArray("geonames")!=null){
	    	    JSONArray geonames = json.getJSONArray("geonames");
	    	    for (int i = 0; i < geonames.length(); i++) {
	    	        JSONObject obj = geonames.getJSONObject(i);
	    	        HashMap<String,String> obj2;
			    	obj2 = new HashMap<String, String>();
	    	        String name = obj.getString("name");
	    	        obj2.put("name", Globals.getInstance().toIso88591(name));
	    			obj2.put("geonameId", obj.getString("geonameId"));
	    	        childrenList.add(obj2);
	    	    }
	    	}   
		    
		    return childrenList;

	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
		
	   }  
   	
       /**
        * Same outcome handling as the country load, applied to the state selector.
        */
       protected void onPostExecute(ArrayList<HashMap<String,String>> childrenList) {
       	super.onPostExecute(childrenList);
       	if(childrenList!=null){
       		enableStateSelect(childrenList);
       	} else {
       		chooseStateTextView.setText(getString(R.string.failed_to_load_list));
       	}
       	
       }
    }

    /**
     * Fetches the child places of the chosen state's geoname id, used here as the city list; it
     * cancels nothing, since no selector depends on it.
     */
    class LoadCities extends AsyncTask<String, String, ArrayList<HashMap<String,String>>> {
    
   	@Override
    	protected void onPreExecute() {
    	   super.onPreExecute();
    	   disableCitySelect();
    	   chooseCityTextView.setText(getResources().getString(R.string.loading));
    	   chooseCityTextView.setTextColor(getResources().getColor(R.color.exercise_mode_color));
    	}
   
    @SuppressWarnings({ "unchecked", "unused" })
	@Override
   	protected ArrayList<HashMap<String,String>> doInBackground(String... args) {
	   	
	    try {
	    	
	    	String geonameId = args[0];
    
		    // building Parameters
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("geonameId",geonameId));
		    params.add(new BasicNameValuePair("username","YOUR_GEONAMES_USERNAME"));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		    // Asks for up to 1000 rows, so a state with more child places than that shows only the
		    // returned ones.
		    params.add(new BasicNameValuePair("maxRows", "1000"));

		    JSONObject json = jsonParser.makeHttpRequest(Globals.GEONAMES_CHILDREN_WEBSERVICE, "GET", params);
		    ArrayList<HashMap<String,String>> childrenList = new ArrayList<HashMap<String, String>>();
		    
		    if(json.getJSONArray("geonames")!=null){
	    	    JSONArray geonames = json.getJSONArray("geonames");
	    	    for (int i = 0; i < geonames.length(); i++) {
	    	        JSONObject obj = geonames.getJSONObject(i);
	    	        HashMap<String,String> obj2;
			    	obj2 = new HashMap<String, String>();
	    	        // City names are stored under the same "name" and "geonameId" keys as
	    	        // countries and states, so one dialog layout serves all three.
	    	        String name = obj.getString("name");
	    	        obj2.put("name", Globals.getInstance().toIso88591(name));
	    			obj2.put("geonameId", obj.getString("geonameId"));
	    	        childrenList.add(obj2);
	    	    }
	    	}    
		    
		    return childrenList;

	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
		
	   }  
   	
       /**
        * Same outcome handling as the other location loads, applied to the city selector.
        */
       protected void onPostExecute(ArrayList<HashMap<String,String>> childrenList) {
       	super.onPostExecute(childrenList);
       	if(childrenList!=null){
       		enableCitySelect(childrenList);
       	} else {
       		chooseCityTextView.setText(getString(R.string.failed_to_load_list));
       	}
       	
       }
    }

}
