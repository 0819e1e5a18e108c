/*
 * Shows one shared community item from the server (an exercise, routine or project), plays its
 * YouTube video, lists its comments, lets the user add, edit or delete comments, and saves the
 * item into the local lists. onCreate builds a ListView with a header and a footer and starts
 * GetItemInfo. When that task succeeds it fills the header, starts the thumbnail fetch and the
 * player, and then chains GetUserFoto and LoadComments. AddComment and UpdateComment send comment
 * changes and reload the comments through LoadComments. DownloadItem records the download on the
 * server and then merges the item's JSON into the Globals lists through the add*ToList methods,
 * which read thisItemId, thisItemVersion and mThumbnailBitmap as set by the earlier tasks.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends YouTubeBaseActivity so the YouTubePlayerView in the layout can be initialized, and is
 * also the player's initialization listener. CommentsListAdapter calls showEditDeleteMenu on it,
 * and SaveListsTask calls onFinishSaveListsTask on it.
 */
public class ViewDBItemActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener,
        CommentsListAdapter.CommentsListAdapterListener, SaveListsTask.SaveListsTaskListener {

    /**
     * The activity itself, kept so the inner tasks and listeners can build dialogs, toasts and
     * intents without qualifying the outer instance.
     */
    private Context mContext;
    /**
     * Id of the community item on screen. It is read from the "id" extra, which may arrive as a
     * String that is parsed or as an int, and is -1 when neither is present. Every item and
     * comment request sends it, the find* lookups match on it, and saved copies store it as their
     * network item id.
     */
    int thisItemId;
    /**
     * Id of the logged-in user from UserLoginPrefsFile, or 0 when the key is absent. The
     * item-info, photo and comment-list requests send it, and the current user's own profile opens
     * with it.
     */
    private int thisUserId;
    /**
     * Server version of the item, set by GetItemInfo on its background thread. A local copy with a
     * lower version gets the update button instead of the new-copy button, and every copy saved
     * from this screen is stamped with this value.
     */
    private int thisItemVersion = 0;

    /**
     * Three screen states: the retry panel, the full-screen spinner and the list. GetItemInfo,
     * showRetry and the two error dialogs switch between them, each making at most one visible.
     */
    private LinearLayout retryLayout;
    private Button retryButton;
    private ProgressBar progressBar;

    /**
     * Footer views. The small spinner shows while comments load or a comment request runs, and the
     * text shows the no-comments message.
     */
    private TextView noResultsTextView;
    private ProgressBar footerProgressBar;

    /**
     * Header views, found on the inflated header in onCreate and filled by
     * GetItemInfo.onPostExecute.
     */
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView expanderImageView;
    private TextView detailsTextView;

    /**
     * Player handed over in onInitializationSuccess. It is null until then and is released in
     * onDestroy.
     */
    private YouTubePlayer mPlayer;
    /**
     * Thumbnail downloaded by GetThumbnailBitmap, null until that task succeeds. The add*ToList
     * methods save it as the item's image file only if it is already set when DownloadItem runs,
     * so a save made before the fetch finishes gets no image.
     */
    private Bitmap mThumbnailBitmap;
    /**
     * Video id of the current item, cued by onInitializationSuccess or by initializeYouTubePlayer
     * on later refreshes.
     */
    private String videoID;
    private YouTubePlayerView youtubeplayerview;
    /**
     * Becomes true in onInitializationSuccess. initializeYouTubePlayer then re-cues the video on
     * the existing player instead of initializing the view a second time.
     */
    private boolean playerInitialized = false;

    private ImageView byImageView;
    /**
     * Uploader id from GetItemInfo, 0 until that task succeeds. AddComment sends it as concerns_id
     * and asks for no notification when it equals the user's own id.
     */
    private int thisUploadedBy = 0;
    /**
     * Header action row. getThisButton either opens the local copy or downloads the item, and for
     * a local copy at most one of newCopyButton and updateItemButton is shown, depending on the
     * versions.
     */
    private LinearLayout getThisButton;
    private TextView getThisTextView;
    private ImageView getThisImageView;
    private Button newCopyButton;
    private Button updateItemButton;
    private ImageView userImageView;
    private EditText commentEditText;
    private Button submitButton;

    /**
     * Comment rows for the list. It is created empty and filled only by populateList after a
     * successful load, and AddComment and UpdateComment empty it before they send.
     */
    private CommentsListAdapter mAdapter;

    /**
     * Comment rows built by updateHashMapJSONdata on a background thread. Each row is a map keyed
     * by the TAG_ constants with every value stored as a String, and the whole list is replaced on
     * each load before populateList copies it into mAdapter.
     */
    private ArrayList<HashMap<String, String>> mItemsList;

    /**
     * The list whose header holds the item details and comment box and whose footer holds the
     * spinner and message. The comments sit between them.
     */
    private ListView listView;
    private LinearLayout titleLinearLayout;

    /**
     * UserLoginPrefsFile. It supplies the user id here and, in DownloadItem, the stored
     * credentials for the download request.
     */
    private SharedPreferences sp;

    // User JSON url
    private static final String url_add_comment = Globals.ADD_COMMENT_URL;
    /**
     * Endpoint addresses come from Globals. url_get_user_foto fetches the current user's photo,
     * and url_download_item is posted before a save, which continues only when the reply's success
     * is 1.
     */
    private static final String url_edit_comment = Globals.EDIT_COMMENT_URL;
    private static final String url_get_comments = Globals.COMMENTSBYITEMS_URL;
    private static final String url_get_item_info = Globals.GET_ITEM_INFO_URL;
    private static final String url_get_user_foto = Globals.GET_USER_INFO_URL;
    private static final String url_download_item = Globals.COUNT_DOWNLOAD;

    // JSON Node names
    public static final String TAG_SUCCESS = "success";
    public static final String TAG_MESSAGE = "message";

    /**
     * Keys of each comment object in the items array. They are reused unchanged as the keys of the
     * row maps handed to CommentsListAdapter.
     */
    public static final String TAG_ITEMS = "items";
    public static final String TAG_NAME = "name";
    public static final String TAG_COMMENT = "comment";
    public static final String TAG_DATE = "date";
    public static final String TAG_PHOTO_URL = "photo_url";
    public static final String TAG_USER_ID = "user_id";
    public static final String TAG_ID = "id";
    public static final String TAG_ITEM_ID = "item_id";

    /**
     * by_this_user arrives as a JSON boolean and is stored in the row map as the text "true" or
     * "false".
     */
    public static final String TAG_BY_THIS_USER = "by_this_user";
    private static final String TAG_ITEM_VERSION = "item_version";

    public static final String TAG_ENCODED_JSON = "encoded_json";

    /**
     * Request code for the profile screens. onActivityResult ignores the code, so returning from
     * any screen started here refetches the item info.
     */
    private static final int FOR_RESULTS = 1;

    //DB RESULTS
    private static final int DB_RESULT_FAIL = 0;
    /**
     * Return codes of updateHashMapJSONdata that LoadComments switches on. FAIL means any
     * exception, EMPTY means a zero-length items array, and OK means the rows were built.
     */
    private static final int DB_RESULT_OK = 1;
    private static final int DB_RESULT_EMPTY = 2;

    /**
     * Raw items array from the last comment reply. Only updateHashMapJSONdata reads it.
     */
    private JSONArray mItems = null;
    private LinearLayout overflowButtonContainer;
    private AdView mAdView;
    /**
     * Progress dialog that each DownloadItem creates in onPreExecute and dismisses in
     * onPostExecute. It is not cancelable, so the user waits until the save ends.
     */
    private ProgressDialog mDialog;
    /**
     * Kept so that onDestroy can cancel a thumbnail fetch that is still running.
     */
    private GetThumbnailBitmap getThumbNailtask;

    /**
     * Item-info keys. GetItemInfo reads the same names as string literals, so renaming a constant
     * does not change what is parsed.
     */
    public static final String TAG_TITLE = "title";
    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_DOWNLOADS = "downloads";
    public static final String TAG_UPDATED_ON = "updated_on";
    public static final String TAG_UPLOADED_BY = "uploaded_by";
    public static final String TAG_ITEM_TYPE = "type";
    public static final String TAG_VIDEO_ID = "video_id";
    public static final String TAG = "ViewDBItemActivity";

    // JSON parser class
    JSONParser jsonParser = new JSONParser();

    /**
     * Wires the views, starts the ad and launches the first GetItemInfo, and the list stays hidden
     * until that task reports success. The item id is read before GetItemInfo starts, because its
     * background thread reads thisItemId. The header and footer are added before setAdapter, which
     * older ListView versions require.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_dbitem);
        mContext = this;

        Globals g = Globals.getInstance();

        // When the perfom_initial_setup extra is true, the Globals lists are loaded and set up
        // here. The find* lookups in GetItemInfo and the merges in DownloadItem read those lists.
        if (getIntent().getBooleanExtra("perfom_initial_setup", false)) {
            g.initializeAndLoadArrayLists(this);
            g.performInitialSetup(mContext, false);
        }

        sp = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);
        thisUserId = sp.getInt(TAG_USER_ID, 0);

        // The id may come in as a String extra, for example from a link or notification payload,
        // or as an int extra. The String form is parsed, so a non-numeric value throws
        // NumberFormatException here.
        if (getIntent().getStringExtra("id") != null)
            thisItemId = Integer.parseInt(getIntent().getStringExtra("id"));
        else
            thisItemId = getIntent().getIntExtra("id", -1);

        listView = (ListView) findViewById(R.id.listView);
        appTitleBar = (TextView) findViewById(R.id.appTitleBar);

        overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);
        youtubeplayerview = (YouTubePlayerView) findViewById(R.id.youtubeplayerview);

        retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
        retryButton = (Button) findViewById(R.id.retryButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The ad is requested once here. onResume hides it while offline, and onPause, onResume
        // and onDestroy pass the lifecycle on to the AdView.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest;
        adRequest = g.buildAdRequest();
        mAdView.loadAd(adRequest);

        // All three states start hidden until GetItemInfo.onPreExecute shows the spinner.
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);


        // The overflow area opens the community popup menu from Globals, anchored to the tapped
        // view.
        overflowButtonContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.getInstance().showCommunityPopup(v, mContext);
            }
        });

        // Created empty and filled by populateList once LoadComments succeeds.
        mAdapter = new CommentsListAdapter(this, 0);

        //inflate header
        LinearLayout viewDBItemHeader = (LinearLayout) getLayoutInflater().inflate(
                R.layout.viewdbitem_header, null);

        // These views are looked up on the inflated header rather than on the activity, because
        // the header is not in the activity's view hierarchy until addHeaderView below.
        titleLinearLayout = (LinearLayout) viewDBItemHeader.findViewById(R.id.titleLinearLayout);
        titleTextView = (TextView) viewDBItemHeader.findViewById(R.id.titleTextView);
        descriptionTextView = (TextView) viewDBItemHeader.findViewById(R.id.descriptionTextView);
        expanderImageView = (ImageView) viewDBItemHeader.findViewById(R.id.expanderImageView);
        detailsTextView = (TextView) viewDBItemHeader.findViewById(R.id.detailsTextView);
        byImageView = (ImageView) viewDBItemHeader.findViewById(R.id.byImageView);
        getThisButton = (LinearLayout) viewDBItemHeader.findViewById(R.id.getThisButton);
        getThisTextView = (TextView) viewDBItemHeader.findViewById(R.id.getThisTextView);
        getThisImageView = (ImageView) viewDBItemHeader.findViewById(R.id.getThisImageView);
        newCopyButton = (Button) viewDBItemHeader.findViewById(R.id.newCopyButton);
        updateItemButton = (Button) viewDBItemHeader.findViewById(R.id.updateItemButton);
        userImageView = (ImageView) viewDBItemHeader.findViewById(R.id.userImageView);
        commentEditText = (EditText) viewDBItemHeader.findViewById(R.id.commentEditText);
        submitButton = (Button) viewDBItemHeader.findViewById(R.id.submitButton);


        // With isSelectable false, taps on the header do not count as list item clicks. The header
        // still takes adapter position 0 in the list, so comment rows start at position 1.
        listView.addHeaderView(viewDBItemHeader, null, false);

        // Tapping the title toggles the description and swaps the expander arrow. isShown also
        // returns false when an ancestor is hidden, which then makes the tap show the description.
        titleLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descriptionTextView.isShown()) {
                    descriptionTextView.setVisibility(View.GONE);
                    expanderImageView.setImageResource(R.drawable.arrow_expand_80005b7a_24);
                } else {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    expanderImageView.setImageResource(R.drawable.arrow_minimize_80005b7a_24);
                }
            }
        });

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only comments are ignored. The trimmed text goes through
                // toUTF8 before sending, and the field is cleared at once without waiting for the
                // request to finish.
                if(commentEditText.getText().toString().trim().length()>0){
                    new AddComment(toUTF8(commentEditText.getText().toString().trim())).execute();
                    commentEditText.getText().clear();
                        // Hides the soft keyboard that was open for the comment field.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
                }
            }
        });

        //inflate footer
        LinearLayout comunityPageFooter = (LinearLayout) getLayoutInflater().inflate(
                R.layout.community_page_footer, null);
        // Footer views are found on the inflated footer for the same reason as the header views,
        // and both start hidden.
        noResultsTextView = (TextView) comunityPageFooter
                .findViewById(R.id.noResultsTextView);
        footerProgressBar = (ProgressBar) comunityPageFooter
                .findViewById(R.id.footerProgressBar);
        noResultsTextView.setVisibility(View.GONE);
        footerProgressBar.setVisibility(View.GONE);
        // The footer is not selectable, so the spinner and no-results text never take clicks as
        // rows.
        listView.addFooterView(comunityPageFooter, null, false);

        listView.setAdapter(mAdapter);
        // First load of the item. Later loads come from the retry button and from
        // onActivityResult.
        new GetItemInfo().execute();

    }

    /**
     * Any return from a screen started here refetches the item info, whatever the request or
     * result code. This covers the profile screens and the opened exercise, routine or project, so
     * the header buttons reflect a copy just saved or changed.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent resultIntent) {
        new GetItemInfo().execute();
    }

    /**
     * Loads the item's metadata and fills the header. The result code is 1 on success, 0 on a
     * request or parse failure (retry panel) and 3 for an item not found (dialog). Other codes
     * leave the views as onPreExecute set them. The fields hold the parsed values for
     * onPostExecute and for the click handlers it installs.
     */
    class GetItemInfo extends AsyncTask<String, String, Integer> {
        String title = "";
        String description = "";
        int downloads = 0;
        String updated = "";
        String name = "";
        int type = 0;
        String video_id = "";
        String photo_url = "";
        int uploaded_by = 0;
        /**
         * Serialized item that DownloadItem turns into an object with Gson. It stays null on
         * failure, so no action buttons are wired then.
         */
        String encoded_json = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list and retry panel and shows the spinner, so a reload from retry or
            // onActivityResult hides the old content until the new reply arrives.
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        }

        /**
         * Sends the item id, the user id and the device's time zone id. On success the fields, and
         * also the activity's thisUploadedBy and thisItemVersion, are written here on the
         * background thread before onPostExecute reads them. A missing key throws JSONException
         * and turns the result into 0, even when earlier fields were already filled.
         */
        @Override
        protected Integer doInBackground(String... args) {
            int success;
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("appitem_id", "" + thisItemId));
                params.add(new BasicNameValuePair("user_id", "" + thisUserId));
                // The device's zone id, such as "America/New_York", is sent along with the ids.
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject jsonObj = jsonParser.makeHttpRequest(
                        url_get_item_info, "POST", params);

                Log.d("Get item info attempt", jsonObj.toString().trim());

                // check your log for json response
                // json success tag
                success = jsonObj.getInt("success");
                // Only success 1 fills the fields. Any other code, such as 3, passes through
                // unchanged as the task result.
                if (success == 1) {
                    Log.d("Success!", jsonObj.toString().trim());
                    title = jsonObj.getString("title");
                    description = jsonObj.getString("description");
                    downloads = jsonObj.getInt("downloads");
                    updated = jsonObj.getString("updated_on");
                    name = jsonObj.getString("name");
                    photo_url = jsonObj.getString("photo_url");
                    video_id = jsonObj.getString("video_id");
                    type = jsonObj.getInt("type");
                    uploaded_by = jsonObj.getInt("uploaded_by");
                    encoded_json = jsonObj.getString("encoded_json");
                    // Written to activity fields here so that AddComment and the add*ToList
                    // methods can read them later.
                    thisUploadedBy = uploaded_by;
                    thisItemVersion = jsonObj.getInt("item_version");

                }
            } catch (JSONException e) {
                // A null reply from makeHttpRequest reaches the general catch below through
                // toString, so network failures also end as 0 and show the retry panel.
                e.printStackTrace();
                success = 0;
            } catch (Exception e) {
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            // Switches on the code from doInBackground: 0 shows the retry panel, 1 fills the
            // screen and 3 shows the not-found dialog.
            switch (success) {
                case 0:
                    showRetry();
                    break;
                case 1:
                    // photo_url is a non-null empty string when the reply succeeded without that
                    // key being set, so this test does not stop an empty URL.
                    if (photo_url != null) {
                        //set photo
                        try {
                            // Picasso loads into the uploader's icon without blocking. An empty
                            // URL makes load throw IllegalArgumentException, which is caught so
                            // the rest of the header still fills.
                            Picasso.with(mContext)
                                    .load(photo_url)
                                    .into(byImageView);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        // set click handler for user icon
                        byImageView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent showUserProfileIntent = new Intent(ViewDBItemActivity.this,
                                        ViewUserProfileActivity.class);
                                // Opens the uploader's profile. uploaded_by is this task's field,
                                // captured by the listener.
                                showUserProfileIntent.putExtra(TAG_USER_ID, uploaded_by);
                                startActivityForResult(showUserProfileIntent, FOR_RESULTS);
                            }
                        });
                    }
                    if (video_id != null) {
                        // The text "NULL" in any case, or an empty id, hides the player. Any other
                        // id starts the thumbnail fetch and the player setup side by side.
                        if (video_id.equalsIgnoreCase("NULL") || video_id.isEmpty()) {
                            youtubeplayerview.setVisibility(View.GONE);
                        } else {
                            videoID = video_id;
                            try {
                                // mqdefault is YouTube's medium-size thumbnail image for the
                                // video, and the fetched bitmap becomes the saved item's image
                                // file.
                                String img_url = "http://img.youtube.com/vi/" + videoID + "/mqdefault.jpg";
                                getThumbNailtask = new GetThumbnailBitmap(img_url);
                                getThumbNailtask.execute();

                                initializeYouTubePlayer();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        R.string.error_loading_video, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    if (encoded_json != null) {
                        // type picks the local list: 1 for exercises, 2 for routines and 3 for
                        // projects. Each branch first looks for a local copy by network item id,
                        // then by title and uploader, and wires the header buttons to match. Any
                        // other type leaves the buttons as the layout defines them.
                        switch (type) {
                            case 1:
                                // exercise
                                // check if exercise exist
                                Exercise checkExercise = findExercise(thisItemId);
                                // Falls back to title plus uploader id. This matches local copies
                                // that lack this network id, for example exercises added while
                                // importing a routine or project, where add*ToList runs with
                                // isOnineItem false and sets no network id.
                                if (checkExercise == null)
                                    checkExercise = findExercise(title, uploaded_by);

                                // A local copy exists, so the main button opens it and the version
                                // decides which of the update and new-copy buttons appears.
                                if (checkExercise != null) {
                                    getThisTextView.setText(R.string.open_caps);
                                    getThisImageView.setVisibility(View.GONE);
                                    final Exercise exercise = checkExercise;
                                    getThisButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openExercise(exercise.getId());
                                        }
                                    });

                                    // Example: a local version of 2 with a server thisItemVersion
                                    // of 3 shows the update button, while an equal or higher local
                                    // version shows the new-copy button. Both buttons call the
                                    // same overWrite, which asks for confirmation first.
                                    if (checkExercise.getVersion() < thisItemVersion) {
                                        newCopyButton.setVisibility(View.GONE);
                                        updateItemButton.setVisibility(View.VISIBLE);

                                        updateItemButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overWrite(exercise, encoded_json);
                                            }
                                        });
                                    } else {
                                        updateItemButton.setVisibility(View.GONE);
                                        newCopyButton.setVisibility(View.VISIBLE);
                                        newCopyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overWrite(exercise, encoded_json);
                                            }
                                        });
                                    }

                                } else {
                                    // No local copy exists, so the button downloads the item.
                                    // onlineExercise is always null here, so DownloadItem adds a
                                    // new entry instead of changing one.
                                    getThisTextView.setText(R.string.do_this_exercise);
                                    getThisImageView.setVisibility(View.VISIBLE);
                                    final Exercise onlineExercise = checkExercise;
                                    getThisButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new DownloadItem(1, false, onlineExercise).execute(encoded_json);
                                        }
                                    });
                                    newCopyButton.setVisibility(View.GONE);
                                    updateItemButton.setVisibility(View.GONE);
                                }
                                break;
                            // Same layout as the exercise branch, but overWrite for a routine
                            // replaces the local routine object outright instead of copying fields
                            // onto it.
                            case 2:
                                // routine
                                // check if routine exist
                                Routine checkRoutine = findRoutine(thisItemId);
                                if (checkRoutine == null)
                                    checkRoutine = findRoutine(title, uploaded_by);

                                if (checkRoutine != null) {
                                    getThisTextView.setText(R.string.open_caps);
                                    getThisImageView.setVisibility(View.GONE);
                                    final Routine routine = checkRoutine;
                                    getThisButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openRoutine(routine.getId());
                                        }
                                    });

                                    // The same version rule as for exercises: lower local versions
                                    // get the update button.
                                    if (checkRoutine.getVersion() < thisItemVersion) {
                                        newCopyButton.setVisibility(View.GONE);
                                        updateItemButton.setVisibility(View.VISIBLE);

                                        updateItemButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overWrite(routine, encoded_json);
                                            }
                                        });
                                    } else {
                                        updateItemButton.setVisibility(View.GONE);
                                        newCopyButton.setVisibility(View.VISIBLE);
                                        newCopyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overWrite(routine, encoded_json);
                                            }
                                        });
                                    }

                                } else {
                                    getThisTextView.setText(R.string.do_this_routine);
                                    getThisImageView.setVisibility(View.VISIBLE);
                                    // Always null here, so the download creates a new routine with
                                    // a fresh local id.
                                    final Routine onlineRoutine = checkRoutine;
                                    getThisButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new DownloadItem(2, false, onlineRoutine).execute(encoded_json);
                                        }
                                    });
                                    newCopyButton.setVisibility(View.GONE);
                                    updateItemButton.setVisibility(View.GONE);
                                }
                                break;
                            // Same pattern for projects. overWrite replaces the local project
                            // object, so data held only in the old object is not carried over.
                            case 3:
                                // project
                                // check if project exist
                                Project checkProject = findProject(thisItemId);
                                if (checkProject == null)
                                    checkProject = findProject(title, uploaded_by);

                                if (checkProject != null) {
                                    getThisTextView.setText(R.string.open_caps);
                                    getThisImageView.setVisibility(View.GONE);
                                    final Project project = checkProject;
                                    getThisButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openProject(project.getId());
                                        }
                                    });

                                    // The same version rule again: lower local versions get the
                                    // update button.
                                    if (checkProject.getVersion() < thisItemVersion) {
                                        newCopyButton.setVisibility(View.GONE);
                                        updateItemButton.setVisibility(View.VISIBLE);

                                        updateItemButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overWrite(project, encoded_json);
                                            }
                                        });
                                    } else {
                                        updateItemButton.setVisibility(View.GONE);
                                        newCopyButton.setVisibility(View.VISIBLE);
                                        newCopyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                overWrite(project, encoded_json);
                                            }
                                        });
                                    }

                                } else {
                                    getThisTextView.setText(R.string.do_this_project);
                                    getThisImageView.setVisibility(View.VISIBLE);
                                    // Always null here, so the download creates a new project with
                                    // a fresh local id.
                                    final Project onlineProject = checkProject;
                                    getThisButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new DownloadItem(3, false, onlineProject).execute(encoded_json);
                                        }
                                    });
                                    newCopyButton.setVisibility(View.GONE);
                                    updateItemButton.setVisibility(View.GONE);
                                }
                                break;
                        }
                    }
                    // The title goes to both the header and the app bar.
                    if (title != null) {
                        titleTextView.setText(title);
                        appTitleBar.setText(title);
                    }
                    if (description != null)
                        descriptionTextView.setText(description);

                    String downloadsString;
                    // Only exactly one download takes the singular label R.string.download, so 0
                    // and 5 both use R.string.downloads.
                    if (downloads == 1) {
                        downloadsString = mContext.getString(R.string.download);
                    } else {
                        downloadsString = mContext.getString(R.string.downloads);
                    }

                    // The details text holds three lines: the count and label, the update time,
                    // and the uploader's name. For example, 5 downloads give "5 " plus the plural
                    // label, then the time, then the name.
                    String details = downloads + " " + downloadsString + "\n";
                    if (updated != null)
                        details += updated + "\n";

                    if (name != null)
                        details += name;
                    detailsTextView.setText(details);

                    // Shows the list only after the header is filled, replacing the spinner.
                    listView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);
                    // Chains the current user's photo fetch, which in turn starts LoadComments, so
                    // comments load only after the item info succeeds.
                    new GetUserFoto().execute();
                    break;
                // Not found: the dialog hides every state and closes the screen once it is
                // acknowledged.
                case 3:	// not found
                    showItemNotFoudDialog();
                    break;
            }
        }
    }

    /**
     * Fetches the logged-in user's photo for the avatar beside the comment box. onPostExecute then
     * starts LoadComments whether or not a photo came back.
     */
    class GetUserFoto extends AsyncTask<String, String, String> {
        String photo_url = null;
        boolean failure = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the server's message or null. onPostExecute decides only by photo_url, which
         * stays null unless success is 1.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair(TAG_USER_ID, "" + thisUserId));

                Log.d("request!", "starting");
                // getting user info by making HTTP request
                JSONObject jsonObj = jsonParser.makeHttpRequest(
                        url_get_user_foto, "POST", params);

                Log.d("Get user foto attempt", jsonObj.toString().trim());
                // check your log for json response
                // json success tag
                int success = jsonObj.getInt(TAG_SUCCESS);
                // A non-1 reply logs the server message and leaves photo_url null, so no avatar or
                // click handler is set.
                if (success == 1) {
                    Log.d("Get user foto Success!", jsonObj.toString().trim());
                    photo_url = jsonObj.getString(TAG_PHOTO_URL);
                    failure = false;
                    return jsonObj.getString(TAG_MESSAGE);

                } else {
                    Log.d("Get user foto Failure!", jsonObj.getString(TAG_MESSAGE));
                    failure = true;
                    return jsonObj.getString(TAG_MESSAGE);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure = true;

            } catch (Exception e) {
                e.printStackTrace();
                failure = true;

            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // The avatar and its click handler are set only when a photo URL arrived. An empty URL
            // is caught in the same way as for the uploader icon.
            if (photo_url != null) {
                //set photo
                try {
                    Picasso.with(mContext)
                            .load(photo_url)
                            .into(userImageView);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // set click handler for user icon
                userImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent showUserProfileIntent = new Intent(ViewDBItemActivity.this,
                                ViewUserProfileActivity.class);
                        // Opens the current user's own profile, unlike the header icon, which
                        // opens the uploader's.
                        showUserProfileIntent.putExtra(TAG_USER_ID, thisUserId);
                        startActivityForResult(showUserProfileIntent, FOR_RESULTS);
                    }
                });
            }
            // Runs after the photo step in every case, so comments still load when the photo
            // request fails.
            new LoadComments().execute();
        }
    }

    /*
     * update the ArrayList with items received from the JSON feed
     */
    public int updateHashMapJSONdata() {

        // Runs on LoadComments' background thread. Each call starts a fresh list, so a failure
        // partway through leaves only the rows parsed so far, and populateList never copies them
        // because FAIL skips it.
        mItemsList = new ArrayList<HashMap<String, String>>();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("code", "1"));
        params.add(new BasicNameValuePair("appitem_id", "" + thisItemId));
        params.add(new BasicNameValuePair("user_id", "" + thisUserId));
        // The item id, the user id and the zone id go with every comment-list request.
        params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

        Log.d("request!", "starting");

        try {
            JSONObject jsonObj;

            jsonObj = jsonParser.makeHttpRequest(url_get_comments, "POST", params);

            Log.d("Loading items...", jsonObj.toString().trim());

            // getJSONArray throws when items is missing or not an array, which gives
            // DB_RESULT_FAIL rather than EMPTY.
            mItems = jsonObj.getJSONArray(TAG_ITEMS);

            // A present but empty array is the only way to get DB_RESULT_EMPTY.
            if (mItems.length() == 0)
                return DB_RESULT_EMPTY;

            // Every field must be present with the right type, so one malformed row fails the
            // whole load. Numbers and the boolean are stored as text, so a user_id of 42 becomes
            // "42".
            for (int i = 0; i < mItems.length(); i++) {
                JSONObject c = mItems.getJSONObject(i);
                String name = c.getString(TAG_NAME);
                String comment = c.getString(TAG_COMMENT);
                String date = c.getString(TAG_DATE);
                String photo_url = c.getString(TAG_PHOTO_URL);
                int user_id = c.getInt(TAG_USER_ID);
                int id = c.getInt(TAG_ID);
                int item_id = c.getInt(TAG_ITEM_ID);
                boolean by_this_user = c.getBoolean(TAG_BY_THIS_USER);

                // tmp hashmap for single JSON items
                HashMap<String, String> item = new HashMap<String, String>();

                item.put(TAG_NAME, name);
                item.put(TAG_COMMENT, comment);
                item.put(TAG_DATE, date);
                item.put(TAG_PHOTO_URL, photo_url);
                item.put(TAG_USER_ID, "" + user_id);
                item.put(TAG_ID, "" + id);
                item.put(TAG_ITEM_ID, "" + item_id);
                item.put(TAG_BY_THIS_USER, "" + by_this_user);

                // adding HashList to ArrayList
                mItemsList.add(item);
            }
            return DB_RESULT_OK;
        } catch (JSONException e) {
            e.printStackTrace();
            return DB_RESULT_FAIL;
        } catch (Exception e) {
            e.printStackTrace();
            return DB_RESULT_FAIL;
        }

    }

    /**
     * Copies mItemsList into the adapter on the UI thread and is called only for DB_RESULT_OK.
     * Clearing first means a reload replaces the rows instead of appending to them. The item click
     * listener only logs, and comment actions arrive through showEditDeleteMenu instead.
     */
    private void populateList() {

        mAdapter.clear();

        for (HashMap<String, String> hashMapItem : mItemsList) {
            mAdapter.add(hashMapItem);
        }
        // Explicitly tells the list to redraw after the bulk add.
        mAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Entered listView.setOnItemClickListener");
            }
        });

    }

    /**
     * Posts a new comment with the stored credentials and reloads the comments on success.
     * onPreExecute empties the adapter and shows the footer spinner, so the rows stay cleared
     * until LoadComments refills them and remain cleared if the request fails.
     */
    class AddComment extends AsyncTask<String, String, Integer> {
        String comment;

        public AddComment(String comment) {
            this.comment = comment;
        }

        @Override
        protected void onPreExecute() {
            // Clears the visible rows before sending, so the list shows only the spinner while the
            // request runs.
            mAdapter.clear();
            footerProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected Integer doInBackground(String... args) {
            int is_notify = 1;
            int success = 0;

            // is_notify becomes 0 when the commenter is the uploader, so no notification is asked
            // for on one's own item. Before GetItemInfo succeeds, thisUploadedBy is 0.
            if (thisUserId == thisUploadedBy)
                is_notify = 0;

            // Reads the prefs again instead of using the field. Both name the same file, so the
            // same id and password are read.
            SharedPreferences sp = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("code", "1"));
                params.add(new BasicNameValuePair("comment", comment));
                params.add(new BasicNameValuePair("appitem_id", thisItemId + ""));
                params.add(new BasicNameValuePair("concerns_id", thisUploadedBy + ""));
                params.add(new BasicNameValuePair("is_notify", is_notify + ""));
                params.add(new BasicNameValuePair("credentials_id", sp.getInt(TAG_USER_ID, 0) + ""));
                // The key is the stored user_password, or an empty string when none is saved.
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                // The app version is sent so the server can answer 666, which leads to
                // Globals.forceUpdate below.
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject jsonObj = jsonParser.makeHttpRequest(
                        url_add_comment, "POST", params);

                Log.d("Add comment attempt", jsonObj.toString().trim());

                // check your log for json response
                // json success tag
                success = jsonObj.getInt("success");

            } catch (JSONException e) {
                e.printStackTrace();
                success = 0;
            } catch (Exception e) {
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            // Reply codes: 1 means added, 2 shows the invalid-user dialog, 66 goes to
            // Globals.handleInavlidCredentials and 666 to Globals.forceUpdate. 0 and any other
            // code show the network-problem dialog.
            switch (success) {
                case 0:
                    Globals.getInstance().showInformationDialog(mContext,
                            getString(R.string.oops_),
                            getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                    // added new comment
                    new LoadComments().execute();
                    break;
                case 2:
                    // invalid user credentials
                    showInvalidUserDialog();
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;

                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;

                default:
                    Globals.getInstance().showInformationDialog(mContext,
                            getString(R.string.oops_),
                            getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
            }
        }
    }

    /**
     * Hides every state and shows a non-cancelable dialog whose only button finishes the activity.
     */
    public void showItemNotFoudDialog() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.item_not_found);
        builder.setMessage(R.string.this_item_is_no_longer_in_our_database_).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Same shape as the not-found dialog, but OK logs the user out through Globals instead of
     * finishing.
     */
    public void showInvalidUserDialog() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.invalid_user_credentials_).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Globals.getInstance().logout(mContext);
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Leaves the view visible with no player. mPlayer stays null and playerInitialized stays
     * false, so the next initializeYouTubePlayer call tries initialize again.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }

    /**
     * When wasRestored is true the player has restored its own state, and cueing would reset it.
     * cueVideo loads the video's thumbnail without starting playback.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        Log.d(TAG, "Entered onInitializationSuccess");
        mPlayer = player;
        if (!wasRestored)
            player.cueVideo(videoID);
        playerInitialized = true;
    }

    /**
     * Runs each time GetItemInfo succeeds with a video id. The first call initializes the view
     * with the API key. Later calls, after a retry or a return from another screen, re-cue videoID
     * on the existing player. While initialization is still pending neither branch acts, and
     * onInitializationSuccess cues videoID itself.
     */
    private void initializeYouTubePlayer() {
        youtubeplayerview.setVisibility(View.VISIBLE);

        if (!playerInitialized) {
            try {
                youtubeplayerview.initialize(getString(R.string.youtube_api_key), this);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_loading_video, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mPlayer != null) {
                try {
                    mPlayer.cueVideo(videoID);
                    // The orientation flag lets the player manage screen orientation when it
                    // enters or leaves fullscreen.
                    mPlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_loading_video, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Called from CommentsListAdapter for one comment. It shows a two-row dialog whose rows follow
     * optionList, with row 0 to edit and row 1 to delete, and it closes after either choice.
     */
    @Override
    public void showEditDeleteMenu(int position, int id, String thisComment, int itemId) {

        final ArrayList<String> optionList = new ArrayList<String>();
        optionList.add(getString(R.string.edit));
        optionList.add(getString(R.string.delete));

        ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_list_item_1, optionList);

        // Copied into finals so the anonymous click listener below can capture them.
        final int commentId = id;
        final String commentText = thisComment;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list);
        final ListView dialogListView = (ListView) dialog
                .findViewById(R.id.dialogListView);
        dialogListView.setAdapter(dialogAdapter);
        dialog.setCancelable(true);

        dialogListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int selectedIndex, long id) {

                // selectedIndex follows optionList's order. An index outside 0 and 1 returns early
                // and leaves the dialog open.
                switch (selectedIndex) {
                    case 0://edit
                        editComment(commentId, commentText);
                        break;
                    case 1://delete
                        deleteComment(commentId);
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    /**
     * Shows an edit dialog prefilled with the comment and fully selected. OK with non-blank text
     * sends UpdateComment in edit mode, while blank text just closes the dialog without sending.
     */
    private void editComment(int id, String comment) {
        final int comment_id = id;
        final EditText editText = new EditText(ViewDBItemActivity.this);

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewDBItemActivity.this);
        builder.setTitle(R.string.edit_comment);
        builder.setView(editText);

        editText.setText(comment);
        editText.selectAll();
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);

        // Set up the button
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (editText.getText().toString().trim().length() > 0) {
                    // Edited text goes through the same toUTF8 conversion as a new comment.
                    String text = toUTF8(editText.getText()
                            .toString().trim());
                    new UpdateComment(comment_id, text,
                            false).execute();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The soft input mode is set on the created dialog's window, so this listener is added
        // after create and show. The requestFocus below then fires it, bringing up the keyboard at
        // once.
        editText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                    alertDialog.getWindow().setSoftInputMode(WindowManager
                            .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        editText.requestFocus();
    }

    /**
     * Asks for confirmation, then sends UpdateComment with isDelete true and no text.
     */
    private void deleteComment(int commentId) {

        final int comment_id = commentId;
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewDBItemActivity.this);
        builder.setTitle(R.string.delete_);
        builder.setMessage(R.string.are_you_sure_you_want_to_delete_your_comment_);

        // Set up the button
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new UpdateComment(comment_id, null, true).execute();
            }
        });
        builder.show();
    }

    /**
     * Edits or deletes one comment. Like AddComment, it empties the adapter first and reloads
     * through LoadComments on reply 1. Reply 2 finishes the activity, 66 and 666 go to Globals,
     * and other codes show an error dialog.
     */
    class UpdateComment extends AsyncTask<String, String, Integer> {
        int comment_id;
        String comment;
        boolean isDelete;


        public UpdateComment(int comment_id, String comment, boolean isDelete) {
            this.comment_id = comment_id;
            this.comment = comment;
            this.isDelete = isDelete;
        }

        @Override
        protected void onPreExecute() {
            mAdapter.clear();
            footerProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Sends the comment id, the item id and the stored credentials. Any exception, including a
         * null reply, ends as 0.
         */
        protected Integer doInBackground(String... args) {

            int success = 0;
            SharedPreferences sp = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);

            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("comment_id", "" + comment_id));
                params.add(new BasicNameValuePair("item_id", "" + thisItemId));
                params.add(new BasicNameValuePair("code", "1"));
                // A delete sends delete=true in place of the text, while an edit sends the new
                // text under comment.
                if (isDelete)
                    params.add(new BasicNameValuePair("delete", "" + isDelete));
                else
                    params.add(new BasicNameValuePair("comment", comment));

                params.add(new BasicNameValuePair("credentials_id", sp.getInt(TAG_USER_ID, 0) + ""));
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject jsonObj = jsonParser.makeHttpRequest(
                        url_edit_comment, "POST", params);

                Log.d("Update comment attempt", jsonObj.toString().trim());

                // check your log for json response
                // json success tag
                success = jsonObj.getInt("success");

            } catch (JSONException e) {
                e.printStackTrace();
                success = 0;
            } catch (Exception e) {
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            switch (success) {
                case 0:
                    if (success == 0)
                        Globals.getInstance().showInformationDialog(mContext,
                                getString(R.string.oops_),
                                getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                    // comment updated
                    new LoadComments().execute();
                    break;
                // Reply 2 closes this screen without a dialog.
                case 2:
                    finish();
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                default:
                    Globals.getInstance().showInformationDialog(mContext,
                            getString(R.string.oops_),
                            getString(R.string.there_was_a_problem_please_try_again_));

                    break;
            }
        }
    }

    /**
     * Asks before saving over a local exercise. replace is false here, so addExerciseToList copies
     * the downloaded description, user name, video, playback start, level and focus onto the
     * existing object and keeps its id and all other fields.
     */
    private void overWrite(final Exercise mItem, final String mJson) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.overwrite_);
        builder.setMessage(getString(R.string.this_will_overwrite_the_description_of_this_exercise_on_your_device_)
                + " " + getString(R.string.do_you_want_to_continue_));

        // Set up the button
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DownloadItem(1, false, mItem).execute(mJson);
            }
        });
        builder.show();

    }

    /**
     * replace is true here, so addRoutineToList puts the downloaded routine into the list under
     * the old local id and removes the old object, which drops anything held only there.
     */
    private void overWrite(final Routine mItem, final String mJson) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.overwrite_);
        builder.setMessage(getString(R.string.this_will_overwrite_this_routine_on_your_device_and_erase_the_history_)
                + " " + getString(R.string.do_you_want_to_continue_));

        // Set up the button
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DownloadItem(2, true, mItem).execute(mJson);
            }
        });
        builder.show();
    }

    /**
     * replace is true here too, so the downloaded project replaces the local object under the old
     * id, and nested steps are merged first inside addProjectToList.
     */
    private void overWrite(final Project mItem, final String mJson) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.overwrite_);
        builder.setMessage(getString(R.string.this_will_overwrite_this_project_on_your_device_and_erase_the_progress_)
                + " " + getString(R.string.do_you_want_to_continue_));

        // Set up the button
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DownloadItem(3, true, mItem).execute(mJson);
            }
        });
        builder.show();
    }

    /**
     * Encodes the text as UTF-8 and reads those bytes back as ISO-8859-1, so each byte becomes one
     * char. ASCII passes through unchanged, while "é" (bytes C3 A9) becomes the two chars "Ã©".
     * Both charsets are ones every Java runtime must support, so the catch branch that returns the
     * input is not reached.
     */
    private String toUTF8(String inputText) {
        String outputText = inputText;

        try {
            outputText = new String(inputText.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e2) {
            return inputText;
        }

        return outputText;
    }

    /**
     * Shows the retry panel. The button reruns GetItemInfo, and each call sets a new listener in
     * place of the previous one.
     */
    public void showRetry() {
        retryLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        retryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new GetItemInfo().execute();
            }
        });
    }

    /**
     * Releases the player, cancels any pending thumbnail fetch and destroys the ad before the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "Entered onDestroy");
        if (mPlayer != null) {
            mPlayer.release();
        }
        if(getThumbNailtask!=null)
            getThumbNailtask.cancel(true);
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Shows the footer spinner and parses the comments on a background thread through
     * updateHashMapJSONdata. It then shows the rows, the no-comments message, or neither after a
     * failure.
     */
    public class LoadComments extends AsyncTask<Void, Void, Integer> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            footerProgressBar.setVisibility(View.VISIBLE);
            // Hides a leftover no-comments message while the new load runs.
            noResultsTextView.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return updateHashMapJSONdata();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            footerProgressBar.setVisibility(View.GONE);

            switch (result) {
                // On failure the adapter keeps whatever it already held, and no message is shown.
                case DB_RESULT_FAIL:
                    noResultsTextView.setVisibility(View.GONE);
                    break;
                case DB_RESULT_EMPTY:
                    // Clears the adapter so a deleted last comment disappears from view.
                    mAdapter.clear();
                    noResultsTextView.setText(R.string.no_comments);
                    noResultsTextView.setVisibility(View.VISIBLE);
                    break;
                case DB_RESULT_OK:
                    populateList();
                    noResultsTextView.setVisibility(View.GONE);
                    break;

            }
        }

    }

    /**
     * Fetches the video thumbnail into mThumbnailBitmap for saving later with the item. Nothing in
     * this screen displays it.
     */
    private class GetThumbnailBitmap extends AsyncTask<Integer, String, Bitmap> {
        String mUrl;

        public GetThumbnailBitmap(String url) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Log.d(TAG, "fetching bitmap from url");
            // Null for data that cannot be read or decoded. onPostExecute then leaves
            // mThumbnailBitmap unchanged.
            return Globals.getInstance().getBitmapFromURL(mUrl);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result != null) {
                Log.d(TAG, "Got bitmap!");
                mThumbnailBitmap = result;
            }
        }
    }

    /**
     * Saves the downloaded item locally. mType picks exercise, routine or project, mReplace picks
     * whole replacement over a field update, and the one *ToReplace field set is the local copy,
     * or null for a new entry. The background step first posts to the download endpoint, and only
     * reply 1 goes on to deserialize the JSON passed to execute, merge it into the Globals lists
     * and save them. The result is the local id, or 0 on failure.
     */
    class DownloadItem extends AsyncTask<String, String, Integer> {
        private int mType;
        private boolean mReplace;
        private Exercise mExerciseToReplace = null;
        private Routine mRoutineToReplace = null;
        private Project mProjectToReplace = null;

        /**
         * Each constructor sets exactly one *ToReplace field and leaves the other two null.
         */
        public DownloadItem(int type, boolean replace, Exercise onlineExercise) {
            mType = type;
            mExerciseToReplace = onlineExercise;
            mReplace = replace;
        }

        public DownloadItem(int type, boolean replace, Project onlineProject) {
            mType = type;
            mProjectToReplace = onlineProject;
            mReplace = replace;
        }

        public DownloadItem(int type, boolean replace, Routine onlineRoutine) {
            mType = type;
            mRoutineToReplace = onlineRoutine;
            mReplace = replace;
        }

        /**
         * The progress message names the target list. The callers here pass only 1, 2 or 3, so the
         * default message is not used by them.
         */
        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(mContext);
            switch (mType) {
                case 1:
                    mDialog.setMessage(getString(R.string.saving_to_) + getString(R.string.my_exercises) + getString(R.string.ellipsis));
                    break;
                case 2:
                    mDialog.setMessage(getString(R.string.saving_to_) + getString(R.string.my_routines) + getString(R.string.ellipsis));
                    break;
                case 3:
                    mDialog.setMessage(getString(R.string.saving_to_) + getString(R.string.my_projects) + getString(R.string.ellipsis));
                    break;
                default:
                    mDialog.setMessage(getString(R.string.installing_));
                    break;
            }
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(String... args) {
            // result stays 0 unless a merge below returns an id, and 0 is the failure value
            // onPostExecute checks for.
            int success = 0;
            int result = 0;
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("item_id", "" + thisItemId));
                params.add(new BasicNameValuePair("credentials_id", sp.getInt(TAG_USER_ID, 0) + ""));
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject jsonObj = jsonParser.makeHttpRequest(
                        url_download_item, "POST", params);

                Log.d("Add comment attempt", jsonObj.toString().trim());

                // check your log for json response
                // json success tag
                success = jsonObj.getInt(TAG_SUCCESS);

            } catch (JSONException e) {
                e.printStackTrace();
                // A failed request returns 0 at once, so nothing is merged or saved.
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            // Any reply other than 1 skips the merge and returns 0.
            if (success == 1) {
                Globals g = Globals.getInstance();

                Gson gson = new Gson();
                // args[0] is the encoded_json that the click handler or overWrite passed to
                // execute.
                String jsonString = args[0];

                // assemble item
                Exercise mExercise = null;
                Routine mRoutine = null;
                Project mProject = null;

                switch (mType) {
                    case 1:
                        mExercise = gson.fromJson(jsonString, Exercise.class);
                        result = addExerciseToList(mExercise, mExerciseToReplace, mReplace, true);
                        break;
                    case 2:
                        mRoutine = gson.fromJson(jsonString, Routine.class);
                        result = addRoutineToList(mRoutine, mRoutineToReplace, mReplace, true);
                        break;
                    // An exception from addProjectToList is caught, so result stays 0 and the
                    // failure toast shows, yet the saveLists call below still runs.
                    case 3:
                        mProject = gson.fromJson(jsonString, Project.class);
                        try {
                            result = addProjectToList(mProject, mProjectToReplace, mReplace, true);
                        } catch (Exception e) {

                        }
                        break;
                }
                // Runs after any type and whether or not a merge returned an id, on this
                // background thread.
                g.saveLists(mContext);
            }
            return result;
        }

        /**
         * Any nonzero id counts as success. The matching list is sorted and the saved item opened
         * with startActivityForResult, so coming back triggers onActivityResult and a new
         * GetItemInfo, which now finds the local copy.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses the progress dialog before any toast or navigation.
            if (mDialog != null)
                mDialog.dismiss();

            if (result != 0) {
                switch (mType) {
                    case 1:
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.added_to_) + getString(R.string.my_exercises),
                                Toast.LENGTH_SHORT).show();
                        Globals.getInstance().sortExercises(mContext);

                        openExercise(result);
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.added_to_) + getString(R.string.my_routines),
                                Toast.LENGTH_SHORT).show();
                        Globals.getInstance().sortRoutines(mContext);
                        openRoutine(result);
                        break;
                    case 3:
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.added_to_) + getString(R.string.my_projects),
                                Toast.LENGTH_SHORT).show();
                        Globals.getInstance().sortProjects(mContext);
                        openProject(result);
                        break;
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.download_unsuccessful,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by SaveListsTask when it finishes. It returns to LauncherPagerActivity with the goto
     * extra set to 4, and an exception while starting shows an error dialog instead.
     */
    @Override
    public void onFinishSaveListsTask() {
        try {
            // back to main activity
            Intent intent = new Intent(mContext, LauncherPagerActivity.class);
            intent.putExtra("goto", 4);
            // CLEAR_TOP brings an existing launcher activity to the top and removes the activities
            // above it, including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } catch (Exception e) {
            // avoid crashing
            Globals g = Globals.getInstance();
            if (g != null && mContext != null)
                g.showInformationDialog(mContext, getString(R.string.critical_error),
                        getString(R.string.please_restart_the_app_));

        }
    }

    /**
     * Each open* starts the item's screen with its local id under a type-specific extra key and
     * request code 1. Returning from it calls onActivityResult, which refreshes this screen.
     */
    private void openExercise(int mExerciseId) {
        Intent newOneMoreRepIntent = new Intent(mContext,
                NewOneMoreRepActivity.class);
        newOneMoreRepIntent.putExtra("exercise_id_extra", mExerciseId);
        startActivityForResult(newOneMoreRepIntent, 1);
    }

    private void openRoutine(int mRoutineId) {
        Intent routineIntent = new Intent(mContext,
                RoutineActivity.class);
        routineIntent.putExtra("routine_id_extra", mRoutineId);
        startActivityForResult(routineIntent, 1);
    }

    private void openProject(int mProjectId) {
        Intent projectIntent = new Intent(mContext,
                ProjectActivity.class);
        projectIntent.putExtra("project_id_extra", mProjectId);
        startActivityForResult(projectIntent, 1);
    }

    /**
     * Returns the first exercise whose name matches exactly (case-sensitive) and whose uploader id
     * matches, or null. It serves both the header lookup and the matching of nested exercises
     * during an import.
     */
    private Exercise findExercise(String mName, int mUserId) {
        Globals g = Globals.getInstance();
        Exercise returnedExercise = null;
        for (Exercise e : g.getExercisesArrayList()) {
            if (e.getName().equals(mName) && e.getUserId() == mUserId) {
                returnedExercise = e;
                Log.d(TAG, "exercise found");
                break;
            }
        }
        return returnedExercise;
    }

    /**
     * Routine version of the name-and-uploader lookup: first exact match, or null.
     */
    private Routine findRoutine(String mName, int mUserId) {
        Globals g = Globals.getInstance();
        Routine returnedRoutine = null;
        for (Routine r : g.getRoutinesArrayList()) {
            if (r.getName().equals(mName) && r.getUserId() == mUserId) {
                returnedRoutine = r;
                Log.d(TAG, "routine found");
                break;
            }
        }
        return returnedRoutine;
    }

    /**
     * Project version of the name-and-uploader lookup: first exact match, or null.
     */
    private Project findProject(String mName, int mUserId) {
        Globals g = Globals.getInstance();
        Project returnedProject = null;
        for (Project p : g.getProjectsArrayList()) {
            if (p.getName().equals(mName) && p.getUserId() == mUserId) {
                returnedProject = p;
                Log.d(TAG, "project found");
                break;
            }
        }
        return returnedProject;
    }

    /**
     * Returns the first local exercise whose network item id equals the given id, or null when
     * none does.
     */
    private Exercise findExercise(int mNetworkItemId) {
        Globals g = Globals.getInstance();
        Exercise returnedExercise = null;
        for (Exercise e : g.getExercisesArrayList()) {
            if (e.getNetworkItemId() == mNetworkItemId) {
                returnedExercise = e;
                Log.d(TAG, "exercise found");
                break;
            }
        }
        return returnedExercise;
    }

    /**
     * Routine version of the network-id lookup.
     */
    private Routine findRoutine(int mNetworkItemId) {
        Globals g = Globals.getInstance();
        Routine returnedRoutine = null;
        for (Routine r : g.getRoutinesArrayList()) {
            if (r.getNetworkItemId() == mNetworkItemId) {
                returnedRoutine = r;
                Log.d(TAG, "routine found");
                break;
            }
        }
        return returnedRoutine;
    }

    /**
     * Project version of the network-id lookup.
     */
    private Project findProject(int mNetworkItemId) {
        Globals g = Globals.getInstance();
        Project returnedProject = null;
        for (Project p : g.getProjectsArrayList()) {
            if (p.getNetworkItemId() == mNetworkItemId) {
                returnedProject = p;
                Log.d(TAG, "project found");
                break;
            }
        }
        return returnedProject;
    }

    /**
     * Merges a deserialized exercise into the Globals list and returns its local id. An existing
     * copy with overWrite true is replaced by the new object under the old id. An existing copy
     * with overWrite false keeps its object and takes six fields from the new one. With no copy,
     * the exercise gets a fresh id from the auto_index_exercise counter. isOnineItem additionally
     * stamps the network id and version and saves the thumbnail.
     */
    private int addExerciseToList(Exercise mExercise, Exercise exerciseToChange, boolean overWrite, boolean isOnineItem) {
        if (exerciseToChange != null) {
            Log.d(TAG, "itemToChange.getId(): " + exerciseToChange.getId());

            if (overWrite) {
                mExercise.setId(exerciseToChange.getId());
                // The new object is added before the old one is removed, so it ends up at the end
                // of the list. remove matches the old object through equals.
                Globals.getInstance().getExercisesArrayList().add(mExercise);
                Globals.getInstance().getExercisesArrayList().remove(exerciseToChange);

                if (isOnineItem) {
                    mExercise.setNetworkItemId(thisItemId);
                    mExercise.setVersion(thisItemVersion);

                    if (mThumbnailBitmap != null) {
                        // The file name is "exercise", the local id, a 15-character
                        // yyyyMMdd_HHmmss timestamp and ".png", so saves in different seconds
                        // write different files.
                        String fileName = "exercise" + mExercise.getId()
                                + new SimpleDateFormat(
                                "yyyyMMdd_HHmmss").format(new Date())
                                + ".png";
                        // The file name is recorded only when the write succeeds, so a failed
                        // write keeps the previous image name.
                        if (saveImageToInternalStorage(mThumbnailBitmap,
                                fileName)) {
                            mExercise.setImageFileName(fileName);
                            Log.d(TAG, "saved to:" + fileName);
                        }
                    }
                }
                // The returned id is the old local id, which callers store on nested items and
                // pass to openExercise.
                return mExercise.getId();
            } else {
                // update exerciseToChange
                exerciseToChange.setDescription(mExercise.getDescription());
                exerciseToChange.setUserName(mExercise.getUserName());
                exerciseToChange.setVideoID(mExercise.getVideoID());
                exerciseToChange.setStartPlaybackAt(mExercise.getStartPlaybackAt());
                exerciseToChange.setLevel(mExercise.getLevel());
                exerciseToChange.setFocus(mExercise.getFocus());

                // Field updates from online items also refresh the network id and version, which
                // makes the header offer the new-copy button next time.
                if (isOnineItem) {
                    exerciseToChange.setNetworkItemId(thisItemId);
                    exerciseToChange.setVersion(thisItemVersion);

                    if (mThumbnailBitmap != null) {
                        String fileName = "exercise" + exerciseToChange.getId()
                                + new SimpleDateFormat(
                                "yyyyMMdd_HHmmss").format(new Date())
                                + ".png";
                        if (saveImageToInternalStorage(mThumbnailBitmap,
                                fileName)) {
                            exerciseToChange.setImageFileName(fileName);
                            Log.d(TAG, "saved to:" + fileName);
                        }
                    }
                }
                return exerciseToChange.getId();
            }
        } else {
            // add item to list
            SharedPreferences settingsPrefs = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();

            // New ids come from a counter in settingsPrefs that starts at 1. The id is read and
            // assigned, and the counter is stored as id + 1, so ids keep rising across runs.
            // Example: a counter of 5 gives this exercise id 5 and stores 6.
            int auto_index = settingsPrefs.getInt("auto_index_exercise", 1);
            mExercise.setId(auto_index);
            settingsPrefsEditor.putInt("auto_index_exercise", auto_index + 1);
            // commit writes synchronously. This method runs on DownloadItem's background thread,
            // including nested calls.
            settingsPrefsEditor.commit();

            if (isOnineItem) {
                mExercise.setNetworkItemId(thisItemId);
                mExercise.setVersion(thisItemVersion);

                if (mThumbnailBitmap != null) {
                    String fileName = "exercise" + mExercise.getId()
                            + new SimpleDateFormat(
                            "yyyyMMdd_HHmmss").format(new Date())
                            + ".png";
                    if (saveImageToInternalStorage(mThumbnailBitmap,
                            fileName)) {
                        mExercise.setImageFileName(fileName);
                        Log.d(TAG, "saved to:" + fileName);
                    }
                }
            }

            // Only new entries get a creation time, and replaced or updated entries keep what they
            // had or what the JSON carried.
            mExercise.setDateCreated(System.currentTimeMillis());

            Globals.getInstance().getExercisesArrayList().add(mExercise);
            return mExercise.getId();
        }
    }

    /**
     * Has the same three cases as addExerciseToList, but in both the replace and new cases the
     * routine's exercises are merged into the exercise list first. Each plain or superset exercise
     * is matched by name and uploader, then added or updated field by field (never replaced), and
     * its id is reset to the local id so the routine points at local exercises. The field-update
     * branch leaves the local routine's own exercises untouched.
     */
    private int addRoutineToList(Routine mRoutine, Routine routineToChange, boolean overWrite, boolean isOnineItem) {

        if (routineToChange != null) {
            if (overWrite) {

                mRoutine.setId(routineToChange.getId());

                // check for exercises on routine overwrite
                for (RoutineListItem item : mRoutine.getRoutineListItems()) {
                    // A list item holds either a superset of exercises or a single exercise. When
                    // there is no superset, getExercise is dereferenced without a null check.
                    if (item.getSuperset() != null) {

                        for (Exercise exercise : item.getSuperset().getExercises()) {
                            Exercise checkExercise = findExercise(exercise.getName(), exercise.getUserId());

                            // adds or overwrites exercise
                            exercise.setId(addExerciseToList(exercise, checkExercise, false, false));
                        }
                    } else {
                        Exercise exercise = item.getExercise();
                        Exercise checkExercise = findExercise(exercise.getName(), exercise.getUserId());

                        // add or overwrite exercise
                        exercise.setId(addExerciseToList(exercise, checkExercise, false, false));
                    }
                }

                // The thumbnail is saved under the routine's id after the nested exercises have
                // been merged.
                if (isOnineItem) {
                    mRoutine.setNetworkItemId(thisItemId);
                    mRoutine.setVersion(thisItemVersion);

                    if (mThumbnailBitmap != null) {
                        String fileName = "routine" + mRoutine.getId()
                                + new SimpleDateFormat(
                                "yyyyMMdd_HHmmss").format(new Date())
                                + ".png";
                        if (saveImageToInternalStorage(mThumbnailBitmap,
                                fileName)) {
                            mRoutine.setImageFileName(fileName);
                            Log.d(TAG, "saved to:" + fileName);
                        }
                    }
                }

                // Added then removed, as with exercises, so the replaced routine moves to the end
                // of the list.
                Globals.getInstance().getRoutinesArrayList().add(mRoutine);
                Globals.getInstance().getRoutinesArrayList().remove(routineToChange);

                return mRoutine.getId();
            } else {
                // update mRoutineToChange
                routineToChange.setDescription(mRoutine.getDescription());
                routineToChange.setUserName(mRoutine.getUserName());
                routineToChange.setVideoID(mRoutine.getVideoID());
                routineToChange.setStartPlaybackAt(mRoutine.getStartPlaybackAt());
                routineToChange.setLevel(mRoutine.getLevel());
                routineToChange.setFocus(mRoutine.getFocus());

                if (isOnineItem) {
                    routineToChange.setNetworkItemId(thisItemId);
                    routineToChange.setVersion(thisItemVersion);

                    if (mThumbnailBitmap != null) {
                        String fileName = "routine" + routineToChange.getId()
                                + new SimpleDateFormat(
                                "yyyyMMdd_HHmmss").format(new Date())
                                + ".png";
                        if (saveImageToInternalStorage(mThumbnailBitmap,
                                fileName)) {
                            routineToChange.setImageFileName(fileName);
                            Log.d(TAG, "saved to:" + fileName);
                        }
                    }
                }
                return routineToChange.getId();
            }
        } else {
            // add item to list
            SharedPreferences settingsPrefs = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();

            int auto_index = settingsPrefs.getInt("auto_index_routine", 1);
            // Uses its own counter, auto_index_routine, so routine ids are numbered separately
            // from exercise and project ids.
            mRoutine.setId(auto_index);
            settingsPrefsEditor.putInt("auto_index_routine", auto_index + 1);
            settingsPrefsEditor.commit();

            // check for exercises on new routine
            for (RoutineListItem item : mRoutine.getRoutineListItems()) {
                if (item.getSuperset() != null) {
                    for (Exercise exercise : item
                            .getSuperset().getExercises()) {

                        // check for matching exercise
                        Exercise checkExercise = findExercise(exercise.getName(), exercise.getUserId());

                        // adds or overwrites exercise
                        exercise.setId(addExerciseToList(exercise, checkExercise, false, false));
                    }
                } else {
                    Exercise exercise = item.getExercise();
                    // check for matching exercise
                    Exercise checkExercise = findExercise(exercise.getName(), exercise.getUserId());

                    // adds or overwrites exercise
                    exercise.setId(addExerciseToList(exercise, checkExercise, false, false));
                }
            }

            if (isOnineItem) {
                mRoutine.setNetworkItemId(thisItemId);
                mRoutine.setVersion(thisItemVersion);

                if (mThumbnailBitmap != null) {
                    String fileName = "routine" + mRoutine.getId()
                            + new SimpleDateFormat(
                            "yyyyMMdd_HHmmss").format(new Date())
                            + ".png";
                    if (saveImageToInternalStorage(mThumbnailBitmap,
                            fileName)) {
                        mRoutine.setImageFileName(fileName);
                        Log.d(TAG, "saved to:" + fileName);
                    }
                }
            }

            mRoutine.setDateCreated(System.currentTimeMillis());
            Globals.getInstance().getRoutinesArrayList().add(mRoutine);

            return mRoutine.getId();
        }
    }

    /**
     * Has the same three cases for projects. A step may carry an exercise, a routine and a nested
     * project, and each one present is matched by name and uploader and merged before the project
     * itself: exercises by field update, routines and nested projects by full replacement. Each
     * has its id reset to the local one, and nested projects recurse through this method.
     */
    private int addProjectToList(Project mProject, Project projectToChange, boolean overWrite, boolean isOnineItem) {

        // For item ids in this list, step names are cleared and the localized step prefix is set
        // instead. The test uses thisItemId, so it also applies to nested projects merged during
        // the same download.
        int[] nameIsPrefixId = new int[]{3, 11, 12, 13, 14, 25, 26, 31, 55, 57, 60, 99, 118, 125};

        boolean isPrefix = false;
        for (int id : nameIsPrefixId) {
            if (thisItemId == id) {
                isPrefix = true;
                break;
            }
        }

        // for these items the steps are labelled with a prefix instead of names
        if (isPrefix) {
            mProject.setStepPrefix(getString(R.string.step));
            for (Step step : mProject.getSteps()) {
                step.setName("");
            }
        }

        if (projectToChange != null) {
            if (overWrite) {
                mProject.setId(projectToChange.getId());

                // check for exercises on project overwrite
                for (Step step : mProject.getSteps()) {
                    if (step.getExercise() != null) {
                        Exercise exercise = step.getExercise();
                        // check for matching exercise
                        Exercise checkExercise = findExercise(exercise.getName(), exercise.getUserId());

                        // adds or overwrites exercise
                        exercise.setId(addExerciseToList(exercise, checkExercise, false, false));
                    }
                    // A matching routine inside a step is replaced whole, unlike an exercise,
                    // whose fields are updated.
                    if (step.getRoutine() != null) {
                        Routine routine = step.getRoutine();
                        // check for matching routine
                        Routine checkRoutine = findRoutine(routine.getName(), routine.getUserId());

                        // adds or overwrites routine
                        routine.setId(addRoutineToList(step.getRoutine(), checkRoutine, true, false));
                    }
                    // Recursion: a nested project is merged by the same rules, and its own steps
                    // are merged before it.
                    if (step.getProject() != null) {
                        Project project = step.getProject();
                        // check for matching project
                        Project checkProject = findProject(project.getName(), project.getUserId());

                        // adds or overwrites project
                        project.setId(addProjectToList(step.getProject(), checkProject, true, false));
                    }
                }

                if (isOnineItem) {
                    mProject.setNetworkItemId(thisItemId);
                    mProject.setVersion(thisItemVersion);

                    if (mThumbnailBitmap != null) {
                        String fileName = "project" + mProject.getId()
                                + new SimpleDateFormat(
                                "yyyyMMdd_HHmmss").format(new Date())
                                + ".png";
                        if (saveImageToInternalStorage(mThumbnailBitmap,
                                fileName)) {
                            mProject.setImageFileName(fileName);
                            Log.d(TAG, "saved to:" + fileName);
                        }
                    }
                }

                // Added then removed, so the replaced project moves to the end of the projects
                // list.
                Globals.getInstance().getProjectsArrayList().add(mProject);
                Globals.getInstance().getProjectsArrayList().remove(projectToChange);

                return mProject.getId();
            } else {

                // update mProjectToChange
                projectToChange.setDescription(mProject.getDescription());
                projectToChange.setUserName(mProject.getUserName());
                projectToChange.setVideoID(mProject.getVideoID());
                projectToChange.setStartPlaybackAt(mProject.getStartPlaybackAt());
                projectToChange.setLevel(mProject.getLevel());
                projectToChange.setFocus(mProject.getFocus());

                if (isOnineItem) {
                    projectToChange.setNetworkItemId(thisItemId);
                    projectToChange.setVersion(thisItemVersion);

                    if (mThumbnailBitmap != null) {
                        String fileName = "project" + projectToChange.getId()
                                + new SimpleDateFormat(
                                "yyyyMMdd_HHmmss").format(new Date())
                                + ".png";
                        if (saveImageToInternalStorage(mThumbnailBitmap,
                                fileName)) {
                            projectToChange.setImageFileName(fileName);
                            Log.d(TAG, "saved to:" + fileName);
                        }
                    }
                }
                return projectToChange.getId();
            }
        } else {
            // add item to list
            SharedPreferences settingsPrefs = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();

            int auto_index = settingsPrefs.getInt("auto_index_project", 1);

            // Uses its own counter, auto_index_project, read and advanced in the same way as the
            // exercise counter.
            mProject.setId(auto_index);
            settingsPrefsEditor.putInt("auto_index_project", auto_index + 1);
            settingsPrefsEditor.commit();

            // check for exercises on new project
            for (Step step : mProject.getSteps()) {
                if (step.getExercise() != null) {
                    Exercise exercise = step.getExercise();
                    // check for matching exercise
                    Exercise checkExercise = findExercise(exercise.getName(), exercise.getUserId());

                    // adds or overwrites exercise
                    exercise.setId(addExerciseToList(exercise, checkExercise, false, false));
                }
                if (step.getRoutine() != null) {
                    Routine routine = step.getRoutine();
                    // check for matching routine
                    Routine checkRoutine = findRoutine(routine.getName(), routine.getUserId());

                    // adds or overwrites routine
                    routine.setId(addRoutineToList(step.getRoutine(), checkRoutine, true, false));
                }
                if (step.getProject() != null) {
                    Project project = step.getProject();
                    // check for matching project
                    Project checkProject = findProject(project.getName(), project.getUserId());

                    // adds or overwrites project
                    project.setId(addProjectToList(step.getProject(), checkProject, true, false));
                }
            }

            if (isOnineItem) {
                mProject.setNetworkItemId(thisItemId);
                mProject.setVersion(thisItemVersion);

                if (mThumbnailBitmap != null) {
                    String fileName = "project" + mProject.getId()
                            + new SimpleDateFormat(
                            "yyyyMMdd_HHmmss").format(new Date())
                            + ".png";
                    if (saveImageToInternalStorage(mThumbnailBitmap,
                            fileName)) {
                        mProject.setImageFileName(fileName);
                        Log.d(TAG, "saved to:" + fileName);
                    }
                }
            }

            // The creation time is set only here, for new entries.
            mProject.setDateCreated(System.currentTimeMillis());
            Globals.getInstance().getProjectsArrayList().add(mProject);
            return mProject.getId();
        }
    }

    /**
     * Writes the bitmap at quality 100 to a private file in the app's files directory. It returns
     * false on any exception, and callers then keep the previous image name.
     */
    public boolean saveImageToInternalStorage(Bitmap image, String fileName) {

        try {
            FileOutputStream fos = openFileOutput(fileName,
                    Context.MODE_PRIVATE);

            // Writing the bitmap to the output stream
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

            return true;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Passes the Globals lists to putListsOutstate before the bundle is saved, so they can be
     * restored if the process is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Globals.getInstance().putListsOutstate(this);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the lists back through Globals and clears the activity_that_was_killed flag in
        // ActivtyResultsPrefsFile before the superclass restores the views.
        Globals.getInstance().getListsOutstate(this);

        SharedPreferences prefs = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("activity_that_was_killed", false);
        ed.commit();

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * App bar title, set from the item title together with the header title.
     */
    private TextView appTitleBar;

    /**
     * Shows the ad only while Globals reports a connection, checked again on each resume.
     */
    @Override
    protected void onResume() {

        Globals g = Globals.getInstance();
        if (g.isConnected(mContext))
            mAdView.setVisibility(View.VISIBLE);
        else
            mAdView.setVisibility(View.GONE);

        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        // Pauses the ad before the superclass pause, matching the resume order in onResume.
        mAdView.pause();
        super.onPause();
    }
}
