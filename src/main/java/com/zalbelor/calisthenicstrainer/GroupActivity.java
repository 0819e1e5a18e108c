/*
 * Shows one community group: a header with the group's name, topic, images and membership
 * controls, and under it a list of the group's posts. onCreate inflates the header and footer into
 * the list and starts GetGroupInfo. Its reply decides what the viewer sees: a join button, a
 * banned notice, or the member controls along with a LoadPosts fetch. Every server call is an
 * inner AsyncTask that posts form parameters through jsonParser and reads an integer "success"
 * code, and onPostExecute turns that code into a reload, a retry screen, a dialog or a Globals
 * hand-off. The tasks share activity fields (thisGroupId, sp, orderBy, thisUserOperatorLevel,
 * mAdapter and the two progress dialogs), and the edit and moderation menus end in UpdatePost or
 * CensorPost.
 */
package com.zalbelor.calisthenicstrainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GroupPostListAdapterListener, whose showEditMenu and showModerateMenu are overridden
 * below, and SaveListsTaskListener, whose onFinishSaveListsTask is overridden below.
 */
public class GroupActivity extends Activity implements GroupPostListAdapter.GroupPostListAdapterListener,
        SaveListsTask.SaveListsTaskListener {

    private static final String TAG = "GroupActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult ignores which one came back
     * and always reloads the group, so these values only label the launches.
     */
    private static final int EDIT_GROUP_REQUEST = 1;
    private static final int VIEW_POST_REQUEST = 2;
    private static final int VIEW_MEMBERS_REQUEST = 3;
    /**
     * A single parser instance that every task calls makeHttpRequest on from its own background
     * thread.
     */
    JSONParser jsonParser = new JSONParser();

    private GroupPostListAdapter mAdapter;

    /**
     * These keys are the field names read from the server's JSON replies, and the same strings
     * serve as the HashMap keys of each post row that LoadPosts builds for the adapter.
     */
    public static final String TAG_NAME = "name";
    private static final String TAG_GROUP_TOPIC = "group_topic";
    public static final String TAG_GROUP_NAME = "group_name";
    public static final String TAG_CREATED_ON = "created_on";
    public static final String TAG_PHOTO_URL = "photo_url";
    public static final String TAG_MEMBERS = "members";
    public static final String TAG_MEMBERSHIP_ID = "membership_id";
    public static final String TAG_IS_BANNED = "is_banned";
    public static final String TAG_ITEMS = "items";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_SUCCESS = "success";


    public static final String TAG_USER_ID = "user_id";
    public static final String TAG_GROUP_ID = "group_id";
    public static final String TAG_GROUP_POST = "group_post";
    public static final String TAG_DATE = "date";
    public static final String TAG_GROUP_POSTS_ID = "group_posts_id";
    public static final String TAG_OPERATOR_LEVEL = "operator_level";
    public static final String TAG_IS_CENSORED = "is_censored";
    public static final String TAG_COMMENTS_COUNT = "comments_count";
    /**
     * Never read from a server reply; LoadPosts adds the signed-in user's id under this key to
     * every row, next to the post author's user_id.
     */
    public static final String TAG_SP_USER_ID = "sp_user_id";

    /**
     * Keys read only from the GetGroupInfo reply, for the round picture and the wide header
     * background.
     */
    private static final String TAG_GROUP_PHOTO_URL = "group_photo_url";
    private static final String TAG_GROUP_BACKGROUND_URL = "group_background_url";

    private LinearLayout retryLayout;
    private LinearLayout overflowButtonContainer;
    private Button retryButton;
    private ListView listView;
    private ProgressBar progressBar;
    private ImageView userProfileBackImageView, operatorImageView, userPicImageView;
    private Button editButton, joinButton, leaveButton, membersButton, postButton, sortByButton;
    private TextView userPhraseTextView, userNameTextView, bannedTextView, appTitleBar;
    LinearLayout createGroupButton;
    EditText createGroupEditText;
    ImageView createGroupEditTextButton;
    LinearLayout createGroupEditTextLayout;
    private LinearLayout membersOnlyLayout;
    private TextView noResultsTextView;
    private ProgressBar footerProgressBar;
    private EditText commentEditText;
    private AdView mAdView;
    /**
     * The "UserLoginPrefsFile" preferences; each task re-reads user_id and user_password from here
     * when it builds its request, for the credentials_id and credentials_key parameters.
     */
    SharedPreferences sp;
    private Context mContext;
    private ProgressDialog mDialog;

    /**
     * Read once in onCreate and sent only by GetGroupInfo; the other tasks read the id from sp
     * again at request time.
     */
    int thisUserId;
    /**
     * Set in onCreate from the launching intent and sent as group_id by every task; stays 0 when
     * the intent carries neither a string nor an int extra.
     */
    int thisGroupId;
    /**
     * Starts at 66 and changes only when GetGroupInfo reads an operator_level for a member. Any
     * value other than 1, 2 or 3 falls to the default branch of the header switch, which hides the
     * edit button and the operator icon. The value is also handed to each new
     * GroupPostListAdapter.
     */
    int thisUserOperatorLevel = 66;
    /**
     * One shared dialog field for CensorPost, PostMessage, LeaveGroup and JoinGroup. Each
     * onPreExecute replaces it, and each onPostExecute dismisses whatever it holds at that moment;
     * UpdatePost uses mDialog instead.
     */
    private ProgressDialog pDialog;

    /**
     * Either 1 or 2. The sort button toggles it, and LoadPosts sends it as order_by; it starts at
     * 1.
     */
    private int orderBy = 1;

    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_user_profile);

        mContext = this;

        // Only a launch that sets this extra loads the Globals lists and runs the initial setup;
        // every other launch expects that work to be done already.
        if (getIntent().getBooleanExtra("perfom_initial_setup", false)){

            Globals myApp = Globals.getInstance();
            myApp.initializeAndLoadArrayLists(this);
            myApp.performInitialSetup(mContext, false);

        }

        sp = this.getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
        thisUserId = sp.getInt("user_id", 0);

        // The group id may arrive as a String extra or as an int extra. The string form is parsed
        // with parseInt, which throws NumberFormatException for non-numeric text; the int form
        // falls back to 0.
        if (getIntent().getStringExtra("group_id") != null) {
            thisGroupId = Integer.parseInt(getIntent().getStringExtra("group_id"));
        } else {
            thisGroupId = getIntent().getIntExtra("group_id", 0);
        }

        //ADS
        mAdView = (AdView) findViewById(R.id.adView);
        // Globals builds the ad request; onResume, onPause and onDestroy below forward the
        // activity lifecycle to mAdView.
        AdRequest adRequest = Globals.getInstance().buildAdRequest();
        mAdView.loadAd(adRequest);

        listView = (ListView) findViewById(R.id.listView);
        appTitleBar = (TextView) findViewById(R.id.appTitleBar);
        overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);
        retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
        retryButton = (Button) findViewById(R.id.retryButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The list, the spinner and the retry layout start hidden; GetGroupInfo.onPreExecute shows
        // the spinner right after the setup below.
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);

        overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.getInstance().showCommunityPopup(v, mContext);
            }
        });


        // The header is inflated without a parent and is not in the activity's view tree until
        // addHeaderView, so its children are looked up on header rather than with the activity's
        // findViewById.
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.group_activity_header, null);

        userPhraseTextView = (TextView) header.findViewById(R.id.userPhraseTextView);
        userNameTextView = (TextView) header.findViewById(R.id.userNameTextView);
        userPicImageView = (ImageView) header.findViewById(R.id.userPicImageView);
        userProfileBackImageView = (ImageView) header.findViewById(R.id.userProfileBackImageView);
        editButton = (Button) header.findViewById(R.id.editButton);

        operatorImageView = (ImageView) header.findViewById(R.id.operatorImageView);
        joinButton = (Button) header.findViewById(R.id.joinButton);
        bannedTextView = (TextView) header.findViewById(R.id.bannedTextView);
        membersOnlyLayout = (LinearLayout) header.findViewById(R.id.membersOnlyLayout);
        leaveButton = (Button) header.findViewById(R.id.leaveButton);
        membersButton = (Button) header.findViewById(R.id.membersButton);
        commentEditText = (EditText) header.findViewById(R.id.commentEditText);
        postButton = (Button) header.findViewById(R.id.postButton);
        sortByButton = (Button) header.findViewById(R.id.sortByButton);


        // These start hidden; GetGroupInfo.onPostExecute shows only the ones that fit the viewer's
        // membership, ban state and operator level.
        editButton.setVisibility(View.GONE);
        operatorImageView.setVisibility(View.GONE);
        joinButton.setVisibility(View.GONE);
        membersOnlyLayout.setVisibility(View.GONE);

        operatorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GroupDynamicsActivity with plain startActivity, so returning from it does
                // not reload the group.
                Intent openFollowingActivity = new Intent(mContext, GroupDynamicsActivity.class);
                startActivity(openFollowingActivity);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the group id as an int extra; on return, onActivityResult reloads the
                // group so edits show up in the header.
                Intent openEditGroupActivity = new Intent(GroupActivity.this, EditGroupActivity.class);
                openEditGroupActivity.putExtra("group_id", thisGroupId);
                GroupActivity.this.startActivityForResult(openEditGroupActivity, EDIT_GROUP_REQUEST);
            }
        });

        // Added with isSelectable false so the header cannot be clicked as an item. It still takes
        // list position 0, which is why the item click handler in LoadPosts subtracts one. It is
        // attached here, before GetGroupInfo calls setAdapter.
        listView.addHeaderView(header, null, false);

        // The footer holds the "no posts" text and the spinner that LoadPosts toggles while it
        // fetches.
        LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.community_page_footer, null);

        noResultsTextView = (TextView) footer.findViewById(R.id.noResultsTextView);
        footerProgressBar = (ProgressBar) footer.findViewById(R.id.footerProgressBar);
        noResultsTextView.setVisibility(View.GONE);
        footerProgressBar.setVisibility(View.GONE);

        listView.addFooterView(footer, null, false);

        // Starts the load chain: group info first, then LoadPosts, but only when the reply shows
        // an unbanned member.
        new GetGroupInfo().execute();

        // A one-shot pre-draw listener that removes itself first so it runs only once. It sets the
        // background's height to half its measured width, e.g. a width of 1080 px gives a height
        // of 540 px, and requestLayout applies the change. Returning true lets this frame draw.
        userProfileBackImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        userProfileBackImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int width = userProfileBackImageView.getMeasuredWidth();
                        ViewGroup.LayoutParams parms = userProfileBackImageView.getLayoutParams();
                        parms.height = width / 2;
                        userProfileBackImageView.requestLayout();
                        return true;
                    }
                });

        // Same one-shot pattern for the group picture, with height set equal to width so the view
        // is square.
        userPicImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        userPicImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int width = userPicImageView.getMeasuredWidth();
                        ViewGroup.LayoutParams parms = userPicImageView.getLayoutParams();
                        parms.height = width;
                        userPicImageView.requestLayout();
                        return true;
                    }
                });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Runs for every request code and result, including a cancelled child, so the header,
            // membership state and posts are fetched again whenever any child activity returns.
            new GetGroupInfo().execute();


    }

    /**
     * Hides all content and shows a dialog that cannot be cancelled, whose OK button finishes this
     * activity. Reply code 3 from GetGroupInfo, CensorPost and PostMessage leads here.
     */
    public void showItemNotFoudDialog() {
        retryLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        noResultsTextView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.group_not_found);
        builder.setMessage(R.string.this_group_is_no_longer_in_our_database_)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                });
        builder.create().show();

    }

    /**
     * Asks for confirmation before LeaveGroup runs; Cancel has a null listener, so it only closes
     * the dialog.
     */
    private void leaveGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.are_you_sure_you_want_to_leave_this_group_);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new LeaveGroup().execute();
            }
        });
        builder.show();
    }

    /**
     * Used instead of leaveGroup when the viewer's operator level is 1. No leave request is sent;
     * Yes opens the members screen for this group, and its return reloads the group through
     * onActivityResult.
     */
    private void handleFounderLeaving() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
        builder.setTitle(R.string.founder_);
        builder.setMessage(R.string.you_must_transfer_foundership_to_another_member_before_you_leave_the_group_would_you_like_to_do_that_now_);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Intent openGroupMembersActivity = new Intent(GroupActivity.this, GroupMembersActivity.class);
                openGroupMembersActivity.putExtra("group_id", thisGroupId);
                GroupActivity.this.startActivityForResult(openGroupMembersActivity, VIEW_MEMBERS_REQUEST);

            }
        });
        builder.show();
    }

    /**
     * Encodes the text as UTF-8 bytes, then decodes those bytes as ISO-8859-1, so each byte
     * becomes one char. ASCII text comes back unchanged, while "é" (two UTF-8 bytes) becomes two
     * chars. Both charsets are required on every Java platform, so the catch is not reached in
     * practice; if it were, the input would be returned as is. Post and edit text passes through
     * here before it is sent.
     */
    private String toUTF8(String string) {
        String good = string;
        try {
            byte[] bytes = string.getBytes("UTF-8");
            String encoding = "ISO-8859-1";
            good = new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
        }
        return good;
    }

    @Override
    public void showModerateMenu(final int post_id, int censor, final String post_text, final int post_by) {
        Log.d(TAG, "Entered showModerateMenu");

        // When censor is 0 the list has two entries (allow and read); otherwise it has only the
        // censor entry. Position 0 therefore always means "change censorship" with the same censor
        // value, and position 1 exists only in the two-entry list.
        ArrayList<String> list = new ArrayList<String>();
        if (censor == 0) {
            list.add(getString(R.string.allow_post));
            list.add(getString(R.string.read_post));
        } else {
            list.add(getString(R.string.censor_post));
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, list);

        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.moderation_options);
        dialog.setContentView(R.layout.dialog_list);

        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
        dialogListView.setAdapter(arrayAdapter);
        dialog.setCancelable(true);

        dialogListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                switch (position) {
                    case 0:
                        // Passes censor on unchanged; censorPost picks its confirmation text from
                        // it, and CensorPost sends it to the server as is.
                        censorPost(post_id, censor, post_by);
                        break;
                    case 1:
                        // Shows the full text of the censored post in an information dialog and
                        // sends no request.
                        Globals.getInstance().showInformationDialog(mContext, getString(R.string.censored_post), post_text);
                        break;
                }

                // The dialog closes after either choice, including a tap at a position the switch
                // does not handle.
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Confirms the moderation action, with the message chosen by censor. Yes passes post_id,
     * censor and post_by in exactly the order that CensorPost.doInBackground reads them from args.
     */
    private void censorPost(final int post_id, final int censor, final int post_by) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
        builder.setTitle(R.string.confirmation);
        if (censor == 0) {
            builder.setMessage(R.string.allow_this_post_);
        } else {
            builder.setMessage(R.string.censor_this_post_);
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new CensorPost().execute(post_id, censor, post_by);
            }
        });
        builder.show();
    }


    /**
     * Shows only the retry layout. A new click listener replaces the old one on each call, and a
     * retry always reruns GetGroupInfo rather than the task that failed.
     */
    public void showRetry() {
        retryLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        noResultsTextView.setVisibility(View.GONE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetGroupInfo().execute();
            }
        });

    }


    @Override
    public void onFinishSaveListsTask() {
        // Runs when SaveListsTask finishes. It relaunches LauncherPagerActivity with goto set to
        // 4; CLEAR_TOP removes the activities above an existing instance, and NEW_TASK allows the
        // start from this context. Any exception shows a critical-error dialog instead.
        try {
            Intent i = new Intent(mContext, LauncherPagerActivity.class);
            i.putExtra("goto", 4);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } catch (Exception e) {
            Globals myApp = Globals.getInstance();
            if (myApp != null) {
                myApp.showInformationDialog(mContext, getString(R.string.critical_error), getString(R.string.please_restart_the_app_));
            }
        }
    }

    /**
     * Adds the same one-shot sizing listeners that onCreate adds: a square group picture, and a
     * background half as tall as it is wide. Each call registers fresh listeners that remove
     * themselves on the next pre-draw.
     */
    private void imageViewResizing() {
        Log.d(TAG, "Resizing image views");
        userPicImageView.getViewTreeObserver().addOnPreDrawListener(
                new OnPreDrawListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    @SuppressLint("NewApi")
                    public boolean onPreDraw() {
                        userPicImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                        int width = userPicImageView.getMeasuredWidth();
                        // Gets the layout params that will allow you to resize the layout
                        LayoutParams params = userPicImageView.getLayoutParams();
                        // Changes the height to the specified *pixels*
                        params.height = width;
                        userPicImageView.requestLayout();
                        return true;
                    }
                });

        userProfileBackImageView.getViewTreeObserver().addOnPreDrawListener(
                new OnPreDrawListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    @SuppressLint("NewApi")
                    public boolean onPreDraw() {
                        userProfileBackImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                        int width = userProfileBackImageView.getMeasuredWidth();
                        // Gets the layout params that will allow you to resize the layout
                        LayoutParams params = userProfileBackImageView.getLayoutParams();
                        // Changes the height to the specified *pixels*
                        params.height = width / 2;
                        userProfileBackImageView.requestLayout();
                        return true;
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Globals saves its shared lists before the framework saves this activity's state.
        Globals myApp = Globals.getInstance();
        myApp.putListsOutstate(this);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reloads the Globals lists, then sets activity_that_was_killed to false in
        // "ActivtyResultsPrefsFile". commit writes synchronously, so the flag is stored before
        // super restores the views.
        Globals myApp = Globals.getInstance();
        myApp.getListsOutstate(this);
        SharedPreferences shaPref = GroupActivity.this.getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edPref = shaPref.edit();
        edPref.putBoolean("activity_that_was_killed", false);
        edPref.commit();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Shows the ad only when Globals reports a connection; the ad resumes after
        // super.onResume, pauses before super.onPause and is destroyed before super.onDestroy.
        if (Globals.getInstance().isConnected(mContext)) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void showEditMenu(final int post_id, final String post_content) {

        // Two fixed entries, so position 0 always means edit and position 1 always means delete.
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.edit));
        list.add(getString(R.string.delete));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, list);

        final Dialog dialog = new Dialog(mContext);
        // Must be requested before setContentView on the dialog, for the same reason as the
        // activity's own no-title request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list);

        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
        dialogListView.setAdapter(arrayAdapter);
        dialog.setCancelable(true);

        dialogListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                switch (position) {
                    case 0:
                        editPost(post_id, post_content);
                        break;
                    case 1:
                        deletePost(post_id);
                        break;
                }

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Opens an edit dialog with the current text filled in and fully selected. OK with text that
     * is blank after trimming sends nothing, though the dialog still closes; otherwise the trimmed
     * text passes through toUTF8 and UpdatePost runs with isDelete false.
     */
    private void editPost(final int post_id, String post_content) {
        final EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.edit_post);
        builder.setView(editText);
        editText.setText(post_content);
        editText.selectAll();
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {

                if (editText.getText().toString().trim().length() > 0) {

                    String encoded = toUTF8(editText.getText().toString().trim());
                    new UpdatePost(post_id, encoded, false).execute();

                }

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The listener is attached after show so the dialog's window exists. The requestFocus call
        // that follows then triggers it, which forces the soft keyboard to open.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        editText.requestFocus();
    }

    /**
     * Confirms the deletion; Yes runs UpdatePost with null text and isDelete true, so the request
     * carries a delete flag instead of a comment.
     */
    private void deletePost(final int post_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_);
        builder.setMessage(R.string.are_you_sure_you_want_to_delete_your_post_);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                new UpdatePost(post_id, null, true).execute();

            }
        });
        builder.show();
    }

    /**
     * Edits or deletes one post through the edit URL; comment_id holds the post id that
     * showEditMenu received.
     */
    private class UpdatePost extends AsyncTask<String, String, Integer> {

        int comment_id;
        String comment;
        boolean isDelete;

        public UpdatePost(final int comment_id, final String comment, final boolean isDelete) {
            this.comment_id = comment_id;
            this.comment = comment;
            this.isDelete = isDelete;
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in mDialog and not cancellable, so the screen stays blocked until
            // onPostExecute dismisses it.
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage(GroupActivity.this.getString(R.string.editing_post_));
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        /**
         * Sending the edited or deleted post to the server
         */
        protected Integer doInBackground(String... args) {
            // Any exception while building, sending or reading the request leaves success at 0,
            // which onPostExecute reports as a network problem.
            int success = 0;
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("comment_id", comment_id + ""));
                params.add(new BasicNameValuePair("code", "4"));
                // A delete sends "delete" as the text "true" and leaves out the comment; an edit
                // sends only the new text.
                if (isDelete) {
                    params.add(new BasicNameValuePair("delete", isDelete + ""));
                } else {
                    params.add(new BasicNameValuePair("comment", comment));
                }
                // Credentials are read from sp at request time, with 0 and "" as fallbacks when
                // the user is not stored.
                params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject json = jsonParser.makeHttpRequest(Globals.EDIT_COMMENT_URL, "POST", params);

                Log.d("Update comment attempt", json.toString().trim());

                success = json.getInt("success");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            //dismiss the dialog once got all details
            mDialog.dismiss();

            // 0 gives the network-problem dialog, and 1 reloads the posts with the current sort. 2
            // finishes this activity, 66 and 666 go to Globals for credential handling and a
            // forced update, and any other code shows the generic error dialog.
            switch (success) {
                case 0:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                    new LoadPosts(mAdapter).execute();
                    break;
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
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_problem_please_try_again_));
                    break;
            }

        }

    }

    /**
     * Sends a censor or allow change for one post, with its author and this group's id, then acts
     * on the reply code.
     */
    class CensorPost extends AsyncTask<Integer, String, Integer> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(GroupActivity.this);
            pDialog.setMessage(getString(R.string.updating_post_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected Integer doInBackground(Integer... args) {

            int success = 0;

            // Reads the three ints in the order censorPost passed them; fewer than three args
            // would throw ArrayIndexOutOfBoundsException here, outside the try.
            int post_id = args[0];
            int censor = args[1];
            int post_by = args[2];

            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("post_id", post_id + ""));
                params.add(new BasicNameValuePair("post_by", post_by + ""));
                params.add(new BasicNameValuePair("censor", censor + ""));
                params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
                params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject json = jsonParser.makeHttpRequest(Globals.CENSOR_POST_URL, "POST", params);

                Log.d("Censor post attempt", json.toString().trim());

                success = json.getInt("success");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            //dismiss the dialog once got all details
            pDialog.dismiss();

            // Has no default branch, so codes other than 0, 1, 3, 4, 66 and 666 only dismiss the
            // dialog. Code 4 shows a toast and refetches the group so the header reflects the
            // viewer's current standing.
            switch (success) {
                case 0:
                    showRetry();
                    break;
                case 1:
                    new LoadPosts(mAdapter).execute();
                    break;
                case 3:
                    showItemNotFoudDialog();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
                    new GetGroupInfo().execute();
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
            }

        }
    }

    /**
     * Fetches the group's posts in the current sort order. Rows are built in doInBackground into
     * this task's own list and copied into the adapter only in onPostExecute on the UI thread.
     */
    private class LoadPosts extends AsyncTask<Integer, Void, Integer> {

        // Used to keep track of what's been added to list view
        ArrayList<HashMap<String, String>> mItemsList = new ArrayList<HashMap<String, String>>();

        /**
         * The adapter passed in, which every caller gives as mAdapter; a later GetGroupInfo may
         * replace mAdapter while this task still fills the old one.
         */
        GroupPostListAdapter adapter;

        public LoadPosts(final GroupPostListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Empties the list at once so stale posts vanish while the footer spinner shows.
            adapter.clear();

            footerProgressBar.setVisibility(View.VISIBLE);
            noResultsTextView.setVisibility(View.GONE);

        }

        @Override
        protected Integer doInBackground(Integer... prams) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            String group_id = String.valueOf(thisGroupId);
            params.add(new BasicNameValuePair("group_id", group_id));

            String order_by = String.valueOf(orderBy);
            params.add(new BasicNameValuePair("order_by", order_by));

            String credentials_id = String.valueOf(sp.getInt("user_id", 0));
            params.add(new BasicNameValuePair("credentials_id", credentials_id));

            String user_password = sp.getString("user_password", "");
            params.add(new BasicNameValuePair("credentials_key", user_password));

            String app_version = getString(R.string.app_version);
            params.add(new BasicNameValuePair("version", app_version));

            String time_zone = TimeZone.getDefault().getID();
            params.add(new BasicNameValuePair("client_time_zone", time_zone));

            Log.d("request!", "starting");

            int success = 0;
            JSONArray items = null;

            try {
                // The request carries the group id, the sort order, the credentials, the app
                // version and the device time zone id.
                JSONObject json = jsonParser.makeHttpRequest(Globals.POSTS_BY_GROUP_URL, "POST", params);
                Log.d("Loading items...", json.toString().trim());

                // checking log for json response
                success = json.getInt("success");

                // getJSONArray throws JSONException when the items key is absent, so such a reply
                // ends in the catch below and returns 0. A present but empty array adds no rows.
                if (json.getJSONArray(TAG_ITEMS) != null) {
                    items = json.getJSONArray(TAG_ITEMS);

                    for (int i = 0; i < items.length(); i++) {

                        // Each element must have all eight fields, because getInt and getString
                        // throw on a missing one. If the third item lacks a field, for example,
                        // the task returns 0 and shows retry, and none of the rows parsed before
                        // it are shown.
                        JSONObject c = items.getJSONObject(i);

                        int group_posts_id = c.getInt(TAG_GROUP_POSTS_ID);
                        String group_post = c.getString(TAG_GROUP_POST);
                        String date = c.getString(TAG_DATE);
                        int user_id = c.getInt(TAG_USER_ID);
                        String user_name = c.getString(TAG_NAME);
                        String photo_url = c.getString(TAG_PHOTO_URL);
                        String comments_count = c.getString(TAG_COMMENTS_COUNT);
                        String is_censored = c.getString(TAG_IS_CENSORED);

                        HashMap<String, String> item = new HashMap<String, String>();
                        // adding each child node to HashMap key => value
                        item.put(TAG_GROUP_POSTS_ID, group_posts_id + "");
                        item.put(TAG_GROUP_POST, group_post);
                        item.put(TAG_DATE, date);
                        item.put(TAG_USER_ID, user_id + "");
                        item.put(TAG_NAME, user_name);
                        item.put(TAG_PHOTO_URL, photo_url);
                        item.put(TAG_COMMENTS_COUNT, comments_count);
                        item.put(TAG_IS_CENSORED, is_censored);

                        item.put(TAG_SP_USER_ID, sp.getInt("user_id", 0) + "");

                        // Add HashList to ArrayList
                        mItemsList.add(item);
                    }
                }
            } catch (JSONException e) {
                // Any failure returns 0, even if success was already read, so onPostExecute shows
                // the retry screen.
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

            // 0 and any unlisted code show retry, and 66 and 666 go to Globals. Only code 1
            // touches the footer spinner, so it stays visible on the other paths.
            switch (success) {
                case 0:
                    // problem connecting
                    showRetry();
                    break;
                case 1:
                    // Cleared again just before adding, so the adapter holds only this task's
                    // rows.
                    adapter.clear();

                    footerProgressBar.setVisibility(View.GONE);

                    // When the list is empty, only the "no posts" text is shown; the sort button
                    // and the list click listeners are not set on this path.
                    if (mItemsList.isEmpty()) {
                        noResultsTextView.setText(R.string.no_posts);
                        noResultsTextView.setVisibility(View.VISIBLE);
                    } else {

                        noResultsTextView.setVisibility(View.GONE);

                        // The label names the order a tap switches to. With orderBy 1 it reads
                        // "most commented", and a tap sets orderBy to 2 and reloads.
                        if (orderBy == 1) {
                            sortByButton.setText(R.string.sort_by_most_commented);
                        } else {
                            sortByButton.setText(R.string.sort_by_most_recent);
                        }

                        // Each tap flips orderBy between 1 and 2 and starts a new LoadPosts on
                        // mAdapter, which redraws the label from the new value.
                        sortByButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (orderBy == 1) {
                                    orderBy = 2;
                                    new LoadPosts(mAdapter).execute();
                                } else {
                                    orderBy = 1;
                                    new LoadPosts(mAdapter).execute();
                                }
                            }
                        });

                        for (HashMap<String, String> selectedMap : mItemsList) {
                            adapter.add(selectedMap);
                        }

                        listView.setOnItemClickListener(new OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                                // Subtracts one because the header takes position 0: tapping the
                                // first post, at list position 1, reads adapter item 0.
                                HashMap<String, String> itemValues = (HashMap<String, String>) adapter.getItem(position - 1);

                                // Only a post whose is_censored text parses to 0 opens
                                // GroupPostActivity with its id; any other value shows a
                                // "censored" toast.
                                if (Integer.parseInt(itemValues.get(TAG_IS_CENSORED)) == 0) {
                                    int group_posts_id = Integer.parseInt(itemValues.get(TAG_GROUP_POSTS_ID));
                                    Intent openGroupPostActivity = new Intent(GroupActivity.this, GroupPostActivity.class);
                                    openGroupPostActivity.putExtra("group_posts_id", group_posts_id);
                                    GroupActivity.this.startActivityForResult(openGroupPostActivity, VIEW_POST_REQUEST);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.this_post_has_been_censored, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Returns true so the long press is consumed and does not also count as a
                        // click; it starts no other action.
                        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
                                return true;
                            }
                        });
                    }

                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                default:
                    showRetry();
                    break;
            }



        }


    }

    /**
     * Creates a new post in this group from args[0], which the post button has already trimmed and
     * passed through toUTF8.
     */
    class PostMessage extends AsyncTask<String, String, Integer> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(GroupActivity.this);
            pDialog.setMessage(getString(R.string.posting_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected Integer doInBackground(String... args) {

            int success = 0;
            String group_post = args[0];

            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
                params.add(new BasicNameValuePair("group_post", group_post));

                params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject json = jsonParser.makeHttpRequest(Globals.CREATE_POST_URL, "POST", params);

                Log.d("Post attempt", json.toString().trim());

                success = json.getInt("success");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            //dismiss the dialog once got all details
            pDialog.dismiss();

            // Code 1 clears the input box and reloads the posts. Code 4 shows a toast and
            // refetches the group, and codes without a branch only dismiss the dialog.
            switch (success) {
                case 0:
                    // problem connecting
                    showRetry();
                    break;
                case 1:
                    commentEditText.getText().clear();
                    new LoadPosts(mAdapter).execute();
                    break;
                case 3:
                    showItemNotFoudDialog();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_post_to_this_group_, Toast.LENGTH_SHORT).show();
                    new GetGroupInfo().execute();
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;
            }

        }
    }

    /**
     * Sends a leave request for this group. On code 1 it refetches the group, and the header then
     * switches to the non-member view.
     */
    class LeaveGroup extends AsyncTask<String, String, Integer> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(GroupActivity.this);
            pDialog.setMessage(getString(R.string.leaving_group_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected Integer doInBackground(String... args) {

            int success = 0;

            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
                params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject json = jsonParser.makeHttpRequest(Globals.LEAVE_GROUP_URL, "POST", params);

                Log.d("Leave group attempt", json.toString().trim());

                success = json.getInt("success");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            //dismiss the dialog once got all details
            pDialog.dismiss();

            // 0 gives the network-problem dialog, and 1 refetches the group; 66 and 666 go to
            // Globals, and any other code shows the generic error dialog.
            switch (success) {
                case 0:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                    new GetGroupInfo().execute();
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                default:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_problem_please_try_again_));
                    break;
            }

        }
    }

    /**
     * Sends a join request for this group; code 1 refetches the group so the member controls and
     * posts appear.
     */
    class JoinGroup extends AsyncTask<String, String, Integer> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(GroupActivity.this);
            pDialog.setMessage(getString(R.string.joining_group_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected Integer doInBackground(String... args) {

            int success = 0;

            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
                params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
                params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                JSONObject json = jsonParser.makeHttpRequest(Globals.JOIN_GROUP_URL, "POST", params);

                Log.d("Join group attempt", json.toString().trim());

                success = json.getInt("success");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            //dismiss the dialog once got all details
            pDialog.dismiss();

            // 0 and any unlisted code show the retry screen, whose button reruns GetGroupInfo
            // rather than the join.
            switch (success) {
                case 0:
                    showRetry();
                    break;
                case 1:
                    new GetGroupInfo().execute();
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                default:
                    showRetry();
                    break;
            }

        }
    }

    /**
     * Loads the group header and the viewer's membership. Its fields are filled in doInBackground
     * and read in onPostExecute, and it is the only task that can start LoadPosts for a member.
     */
    class GetGroupInfo extends AsyncTask<String, String, Integer> {

        /**
         * These stay null and 0 unless the reply has success 1; membership_id 0 means the
         * non-member path.
         */
        String name = null, topic = null, photo_url = null, background_url = null;
        int membership_id = 0, is_banned = 0;

        /**
         * Before starting background thread show the progress bar
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides the list and shows the full-screen spinner; only the success path of
            // onPostExecute shows the list again.
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        }

        protected Integer doInBackground(String... args) {

            int success = 0;

            try {
                // Sends only the group and user ids, with no credentials, unlike the other tasks.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
                params.add(new BasicNameValuePair("user_id", thisUserId + ""));

                Log.d("request!", "starting");
                // getting group details by making HTTP request
                JSONObject json = jsonParser.makeHttpRequest(Globals.GET_GROUP_INFO_URL, "POST", params);

                // check your log for json response
                Log.d("Login attempt", json.toString().trim());

                // json success tag
                success = json.getInt(TAG_SUCCESS);

                if (success == 1) {

                    Log.d("Success!", json.toString().trim());

                    name = json.getString(TAG_GROUP_NAME);
                    topic = json.getString(TAG_GROUP_TOPIC);
                    photo_url = json.getString(TAG_GROUP_PHOTO_URL);
                    background_url = json.getString(TAG_GROUP_BACKGROUND_URL);
                    membership_id = json.getInt(TAG_MEMBERSHIP_ID);


                    // The operator level and ban flag are read only for members, so for a
                    // non-member thisUserOperatorLevel keeps its earlier value (66 on a first
                    // load).
                    if (membership_id != 0) {
                        thisUserOperatorLevel = json.getInt(TAG_OPERATOR_LEVEL);
                        is_banned = json.getInt(TAG_IS_BANNED);
                    }

                }

            } catch (JSONException e) {
                // A missing field or a failed request returns 0, which leads to the retry screen.
                e.printStackTrace();
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            return success;
        }

        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);

            // Only 0, 1 and 3 have branches; any other code leaves the spinner showing and the
            // list hidden.
            switch (success) {
                case 0:
                    // problem connecting
                    showRetry();
                    break;
                case 1:
                    // Each successful load builds a fresh adapter with the current operator level
                    // and attaches it, replacing the previous one.
                    mAdapter = new GroupPostListAdapter(GroupActivity.this, thisUserOperatorLevel);
                    listView.setAdapter(mAdapter);
                    // Android's getString returns a JSON null as the text "null", so the name is
                    // set only when it is real text; otherwise the header and title keep their
                    // earlier text.
                    if (name != null) {
                        if (!name.equalsIgnoreCase("null")) {
                            userNameTextView.setText(name);
                            appTitleBar.setText(name);
                        }
                    }

                    if (topic != null) {
                        // The topic line is shown only when its text is not null, not "null" and
                        // not empty; otherwise the line is hidden.
                        if (!topic.equalsIgnoreCase("null") && topic.length() > 0) {
                            userPhraseTextView.setText(topic);
                            userPhraseTextView.setVisibility(View.VISIBLE);
                        } else {
                            userPhraseTextView.setVisibility(View.GONE);
                        }
                    } else {
                        userPhraseTextView.setVisibility(View.GONE);
                    }

                    if (photo_url != null) {
                        // Picasso loads the images off the main thread and sets them on the views
                        // when each one arrives.
                        Picasso.with(mContext).load(photo_url).into(userPicImageView);
                    }

                    if (background_url != null) {
                        Picasso.with(mContext).load(background_url).into(userProfileBackImageView);
                    }

                    // Non-member: the list is cleared, and only the join button is shown among the
                    // member controls.
                    if (membership_id == 0) {
                        mAdapter.clear();

                        editButton.setVisibility(View.GONE);
                        operatorImageView.setVisibility(View.GONE);
                        joinButton.setVisibility(View.VISIBLE);
                        bannedTextView.setVisibility(View.GONE);
                        membersOnlyLayout.setVisibility(View.GONE);

                        joinButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new JoinGroup().execute();
                            }
                        });

                    } else if (is_banned == 1) {
                        mAdapter.clear();

                        editButton.setVisibility(View.GONE);
                        operatorImageView.setVisibility(View.GONE);
                        joinButton.setVisibility(View.GONE);
                        bannedTextView.setVisibility(View.VISIBLE);
                        membersOnlyLayout.setVisibility(View.GONE);

                        noResultsTextView.setVisibility(View.GONE);

                    } else {

                        // Unbanned member: posts load into the new adapter, and the leave, members
                        // and post buttons get their listeners.
                        new LoadPosts(mAdapter).execute();

                        bannedTextView.setVisibility(View.GONE);
                        joinButton.setVisibility(View.GONE);
                        membersOnlyLayout.setVisibility(View.VISIBLE);


                        leaveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Operator level 1 cannot leave directly and is sent to the
                                // transfer dialog instead.
                                if (thisUserOperatorLevel == 1) {
                                    handleFounderLeaving();
                                } else {
                                    leaveGroup();
                                }

                            }
                        });

                        membersButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //view members
                                Intent openGroupMembersActivity = new Intent(GroupActivity.this, GroupMembersActivity.class);
                                openGroupMembersActivity.putExtra("group_id", thisGroupId);
                                GroupActivity.this.startActivityForResult(openGroupMembersActivity, VIEW_MEMBERS_REQUEST);
                            }
                        });

                        postButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Text that is blank after trimming is ignored; the input is
                                // cleared only after a successful post.
                                if (commentEditText.getText().toString().trim().length() > 0) {
                                    String post = toUTF8(commentEditText.getText().toString().trim());
                                    new PostMessage().execute(post);
                                }
                            }
                        });

                        // Levels 1 and 2 show both the edit button and the operator icon, level 3
                        // shows only the icon, and every other level hides both; each level has
                        // its own icon drawable.
                        switch (thisUserOperatorLevel) {
                            case 1:
                                editButton.setVisibility(View.VISIBLE);
                                operatorImageView.setVisibility(View.VISIBLE);
                                operatorImageView.setImageResource(R.drawable.shield_web2_orange_48);
                                break;
                            case 2:
                                editButton.setVisibility(View.VISIBLE);
                                operatorImageView.setVisibility(View.VISIBLE);
                                operatorImageView.setImageResource(R.drawable.shield_web2_red_48);
                                break;
                            case 3:
                                editButton.setVisibility(View.GONE);
                                operatorImageView.setVisibility(View.VISIBLE);
                                operatorImageView.setImageResource(R.drawable.shield_web2_blue_48);
                                break;
                            default:
                                editButton.setVisibility(View.GONE);
                                operatorImageView.setVisibility(View.GONE);
                                break;
                        }

                    }

                    // Runs for all three membership branches, so the list (with its header)
                    // becomes visible whenever the reply is 1.
                    listView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);

                    break;
                case 3:
                    showItemNotFoudDialog();
                    break;
            }

        }
    }

}
