/*
 * Exercises the profile screens end to end: one's own profile and another member's, the photo
 * strip and gallery, photo captions and comments, and editing the profile after the first sign-in.
 * Shared static helpers seed data through web-service calls. png() reads image bytes from a URL.
 * pickPhoto answers a screen's ACTION_GET_CONTENT request with a content URI that the shadow
 * ContentResolver serves. Tests start each activity with the intent that the previous screen
 * emitted, as returned by next(), because Robolectric does not launch it by itself. They then poll
 * with idleUntil while lists and pagers load asynchronously.
 */
package com.zalbelor.calisthenicstrainer;

import static com.zalbelor.calisthenicstrainer.AccountJobsTest.awaitToast;
import static com.zalbelor.calisthenicstrainer.AccountJobsTest.community;
import static com.zalbelor.calisthenicstrainer.AccountJobsTest.networkPage;
import static com.zalbelor.calisthenicstrainer.AccountJobsTest.screen;
import static com.zalbelor.calisthenicstrainer.AccountJobsTest.signIn;
import static com.zalbelor.calisthenicstrainer.AccountJobsTest.start;
import static com.zalbelor.calisthenicstrainer.AccountJobsTest.type;
import static com.zalbelor.calisthenicstrainer.FirstStartTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTest {

	static byte[] png() throws Exception {
		// Every call opens the URL again and reads all of its bytes. Try-with-resources closes the
		// stream even if reading throws.
		try (InputStream in = new URL(Globals.S3_BUCKET_PREFIX_USERIMAGES + "background_1_blue.png").openStream()) {
			return in.readAllBytes();
		}
	}

	/** The user picks an image: the picker's answer to the screen's ACTION_GET_CONTENT. */
	static void pickPhoto(Activity screen, View button) throws Exception {
		button.performClick();
		// The click must have started an activity for result. next(screen) returns that request,
		// and its action is checked to be a content pick.
		IntentForResult pick = next(screen);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// nanoTime gives every pick its own URI, so two picks in one test each get a distinct
		// registered stream.
		Uri photo = Uri.parse("content://com.example.photos/picked/" + System.nanoTime());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
		// Replies with the same request intent the screen sent, so its result handling matches the
		// request and reads the URI from the data.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
	}

	static ViewUserProfileActivity profile(int userId) {
		// The profile shown is chosen only by the "user_id" int extra.
		return start(ViewUserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewUserProfileActivity.class).putExtra("user_id", userId));
	}

	static JSONObject uploadPhoto(int userId, String username) throws Exception {
		// NO_WRAP keeps the Base64 on one line, with no newline characters inside the posted
		// parameter.
		return call(userId, "secret-" + username, Globals.UPLOAD_IMAGE_URL, "image", Base64.encodeToString(png(), Base64.NO_WRAP));
	}

	/** A photo of eli's with a comment by finn: its image id. */
	static int photoCommentedByFinn(int eli) throws Exception {
		int image = uploadPhoto(eli, "eli").getInt("image_id");
		int finn = server.registerVerifiedUser("finn", "finn@example.com", "secret-finn");
		// Code 2 with the image id as appitem_id comments on a photo, the same form
		// MessagingJobsTest uses.
		call(finn, "secret-finn", Globals.ADD_COMMENT_URL, "code", 2, "appitem_id", image, "comment", "Nice form");
		return image;
	}

	// ---- profiles

	@Test
	public void lookAtMyProfileAddAPhotoDeleteASharedItemAndWriteToAnotherMember() throws Exception {
		int dora = loginAs("dora");
		int finn = server.registerVerifiedUser("finn", "finn@example.com", "secret-finn");
		// One shared item, so the profile list has exactly one row to delete later.
		call(dora, "secret-dora", Globals.UPLOAD_ITEM_URL, "type", 2, "title", "Dora's circuit");
		LauncherPagerActivity launcher = networkPage();
		community(launcher).findViewById(R.id.profileLinearLayout).performClick();
		// next(launcher).intent is the intent the profile click emitted, and it is started as the
		// screen under test.
		ViewUserProfileActivity mine = start(ViewUserProfileActivity.class, next(launcher).intent);
		ListView list = mine.findViewById(R.id.listView);
		idleUntil(() -> items(list).getCount() == 1);
		assertEquals("dora", text(mine, R.id.userNameTextView));
		// On one's own profile the send-message button is gone; on another member's profile the
		// add-photo button is gone instead.
		assertEquals(View.GONE, mine.findViewById(R.id.sendMessageButton).getVisibility());

		ViewPager strip = mine.findViewById(R.id.galleryViewPager);
		pickPhoto(mine, mine.findViewById(R.id.addPhotoButton));
		// The wait is split in two: first for the adapter to hold the photo, then, after the
		// toast, for the pager to create its child view.
		idleUntil(() -> strip.getAdapter().getCount() == 1);
		awaitToast(R.string.photo_added_);
		idleUntil(() -> strip.getChildCount() == 1);
		strip.getChildAt(0).performClick();
		IntentForResult gallery = next(mine);
		assertEquals("UserGalleryActivity", screen(gallery));
		// The gallery is started for result with request code 4 and the profile owner's id, which
		// lets the profile reload when the gallery returns.
		assertEquals(4, gallery.requestCode);
		assertEquals(dora, gallery.intent.getIntExtra("user_id", 0));

		// Inflates row 0 fresh and clicks its overflow; the dialog's positive button then deletes
		// the item and empties the list.
		items(list).getView(0, null, list).findViewById(R.id.overflowImageView).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> items(list).getCount() == 0);
		assertEquals("No shared items", text(mine, R.id.noResultsTextView));

		ViewUserProfileActivity his = profile(finn);
		idleUntil(() -> text(his, R.id.userNameTextView).equals("finn"));
		assertEquals(View.GONE, his.findViewById(R.id.addPhotoButton).getVisibility());
		his.findViewById(R.id.sendMessageButton).performClick();
		IntentForResult conversation = next(his);
		assertEquals("ViewConverstionActivity", screen(conversation));
		ViewConverstionActivity chat = start(ViewConverstionActivity.class, conversation.intent);
		assertEquals("finn", text(chat, R.id.nameTextView));
		type(chat, R.id.newMessageEditText, "Hi finn");
		chat.findViewById(R.id.newMessageButton).performClick();
		ListView messages = chat.findViewById(R.id.listView);
		// Waits until the sent text is the single row's "message" field, not the placeholder shown
		// while sending.
		idleUntil(() -> items(messages).getCount() == 1 && "Hi finn".equals(row(items(messages), 0, "message")));
		JSONObject finnsInbox = call(finn, "secret-finn", Globals.INBOX_URL).getJSONArray("items").getJSONObject(0);
		// Checked on the server: the recipient's inbox row carries the sender's name and the
		// message.
		assertEquals("dora: Hi finn", finnsInbox.getString("name") + ": " + finnsInbox.getString("message"));
	}

	// ---- my photos in the gallery, comments on a photo

	@Test
	public void commentCaptionAndManageMyPhotoInTheGallery() throws Exception {
		int eli = loginAs("eli");
		// The uploaded photo's URL is kept, to compare it later with the profile photo after "set
		// as profile image".
		String url = uploadPhoto(eli, "eli").getString("url");
		ViewUserProfileActivity mine = profile(eli);
		ViewPager strip = mine.findViewById(R.id.galleryViewPager);
		idleUntil(() -> strip.getChildCount() == 1);
		strip.getChildAt(0).performClick();
		IntentForResult request = next(mine);
		UserGalleryActivity gallery = start(UserGalleryActivity.class, request.intent);
		ViewPager pages = gallery.findViewById(R.id.galleryViewPager);
		idleUntil(() -> pages.getChildCount() == 1);

		pages.getChildAt(0).findViewById(R.id.overflowImageView).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 1, 1);
		// Overflow dialog item 1 is the caption action; answer supplies the typed caption.
		answer("At the park");
		// The page view is rebuilt after the edit, so the wait reads the current child's subtitle
		// each time.
		idleUntil(() -> pages.getChildCount() == 1 && ((TextView) pages.getChildAt(0).findViewById(R.id.subtitleTextView)).getText().toString().equals("At the park"));

		pages.getChildAt(0).findViewById(R.id.overflowImageView).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 2, 2);
		awaitToast(R.string.profile_image_updated_);
		// Dialog item 2 made this photo the profile image, so the server's photo_url now equals
		// the upload URL.
		assertEquals(url, call(Globals.GET_USER_INFO_URL, "user_id", eli).getString("photo_url"));

		// Deleting the last photo closes the gallery; the profile reloads on its return.
		pages.getChildAt(0).findViewById(R.id.overflowImageView).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 0, 0);
		// Item 0 deletes, and the positive button confirms. With no photo left, the gallery
		// finishes.
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		idleUntil(gallery::isFinishing);
		// The gallery's result is handed to the profile by hand. On that return the profile
		// reloads and hides the now-empty strip.
		shadowOf(mine).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		idleUntil(() -> strip.getAdapter().getCount() == 0 && strip.getVisibility() == View.GONE);
	}

	@Test
	public void openAPhotosCommentsFromItsIconInTheGalleryAndAddOne() throws Exception {
		int eli = loginAs("eli");
		photoCommentedByFinn(eli);
		ViewUserProfileActivity mine = profile(eli);
		ViewPager strip = mine.findViewById(R.id.galleryViewPager);
		idleUntil(() -> strip.getChildCount() == 1);
		strip.getChildAt(0).performClick();
		UserGalleryActivity gallery = start(UserGalleryActivity.class, next(mine).intent);
		ViewPager pages = gallery.findViewById(R.id.galleryViewPager);
		idleUntil(() -> pages.getChildCount() == 1);

		View page = pages.getChildAt(0);
		View icon = page.findViewById(R.id.commentsImageView);
		// The comments icon shows once the comment count has loaded, and the count reads 1 from
		// the seeded comment.
		idleUntil(icon::isShown);
		assertEquals("1", ((TextView) page.findViewById(R.id.commentsCountTextView)).getText().toString());
		EditText box = page.findViewById(R.id.commentEditText);
		// The comment box stays hidden until the icon is tapped, and the tap also loads the
		// comment list.
		assertFalse(box.isShown());
		icon.performClick();
		assertTrue(box.isShown());
		ListView comments = page.findViewById(R.id.listView);
		idleUntil(() -> items(comments).getCount() == 1);

		box.setText("Morning session");
		page.findViewById(R.id.submitButton).performClick();
		awaitToast(R.string.comment_added_);
		// Submitting rebuilds the page, so the wait compares identity with the old view. The count
		// and list are then read from the new child, where the list has to be opened again.
		idleUntil(() -> pages.getChildCount() == 1 && pages.getChildAt(0) != page);
		assertEquals("2", ((TextView) pages.getChildAt(0).findViewById(R.id.commentsCountTextView)).getText().toString());
		pages.getChildAt(0).findViewById(R.id.commentsImageView).performClick();
		ListView again = pages.getChildAt(0).findViewById(R.id.listView);
		idleUntil(() -> items(again).getCount() == 2);
	}

	@Test
	public void editACaptionOnThePhotoScreenShowsItAsTyped() throws Exception {
		int eli = loginAs("eli");
		int image = uploadPhoto(eli, "eli").getInt("image_id");
		// The photo screen picks its photo by the "object_id" extra; the overflow shows only after
		// the photo has loaded.
		ViewPhotoActivity photo = start(ViewPhotoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewPhotoActivity.class).putExtra("object_id", image));
		View overflow = photo.findViewById(R.id.overflowImageView);
		idleUntil(() -> overflow.getVisibility() == View.VISIBLE);
		overflow.performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 1, 1);
		answer("Pierna, día 2");
		// Waits for any subtitle, then checks that the accented text matches exactly on screen and
		// in the server's photo info.
		idleUntil(() -> text(photo, R.id.subtitleTextView).length() > 0);
		assertEquals("Pierna, día 2", text(photo, R.id.subtitleTextView));
		assertEquals("Pierna, día 2", call(eli, "secret-eli", Globals.PHOTO_INFO_URL, "image_id", image).optString("subtitle"));
	}

	@Test
	public void commentOnAPhotoFromItsNotificationAndEditTheComment() throws Exception {
		int image = photoCommentedByFinn(loginAs("eli"));
		NotificationsActivity notifications = start(NotificationsActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class));
		ListView rows = notifications.findViewById(R.id.listView);
		// The single notification row is the seeded comment on the photo, and clicking it emits
		// the photo screen's intent.
		idleUntil(() -> items(rows).getCount() == 1);
		rows.performItemClick(null, 0, 0);
		ViewPhotoActivity photo = start(ViewPhotoActivity.class, next(notifications).intent);
		ListView comments = photo.findViewById(R.id.listView);
		idleUntil(() -> items(comments).getCount() == 1);

		EditText box = photo.findViewById(R.id.commentEditText);
		box.setText("   ");
		photo.findViewById(R.id.submitButton).performClick();
		// The box still holds the blank text, showing that whitespace-only input was not
		// submitted.
		assertEquals("   ", box.getText().toString());
		box.setText("Thanks!");
		photo.findViewById(R.id.submitButton).performClick();
		awaitToast(R.string.comment_added_);
		idleUntil(() -> items(comments).getCount() == 2);

		// Row 1 is the comment just added. Its overflow dialog item 0 edits it, and answer
		// supplies the new text.
		items(comments).getView(1, null, comments).findViewById(R.id.overflowImageView).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 0, 0);
		answer("Thanks, Finn!");
		awaitToast(R.string.comment_edited_);
		idleUntil(() -> "Thanks, Finn!".equals(row(items(comments), 1, "comment")));
	}

	// ---- edit my profile

	@Test
	public void setUpMyProfileAfterTheFirstSignIn() throws Exception {
		// This account uses a different password than the "secret-" form, and it is signed in
		// through the UI rather than loginAs.
		int gus = server.registerVerifiedUser("gus", "gus@example.com", "pw-gus");
		LauncherPagerActivity launcher = networkPage();
		View page = community(launcher);
		signIn(page, "gus", "pw-gus");
		// The first sign-in makes the launcher start the profile editor for result.
		IntentForResult request = next(launcher);
		EditProfileActivity edit = start(EditProfileActivity.class, request.intent);
		assertEquals("Edit profile", text(edit, R.id.appTitleBar));

		edit.findViewById(R.id.changeBackgroundButton).performClick();
		idleUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("background_select") != null);
		ListView backgrounds = edit.getSupportFragmentManager().findFragmentByTag("background_select").getView().findViewById(R.id.listView);
		idleUntil(() -> backgrounds.getAdapter().getCount() == 4);
		// Of the four backgrounds, index 2 is picked, and its adapter value is kept to compare
		// with the server's background_url.
		String background = (String) backgrounds.getAdapter().getItem(2);
		backgrounds.performItemClick(null, 2, 2);

		pickPhoto(edit, edit.findViewById(R.id.changePhotoButton));
		awaitToast(R.string.profile_image_updated_);

		type(edit, R.id.phraseEditText, "Handstands every day");
		edit.findViewById(R.id.acceptImageViewContainer).performClick();
		idleUntil(edit::isFinishing);
		// The editor's result code is passed back to the launcher, which then starts a screen with
		// a "goto" extra of 4.
		shadowOf(launcher).receiveResult(request.intent, shadowOf(edit).getResultCode(), null);
		assertEquals(4, next(launcher).intent.getIntExtra("goto", 0));

		page.findViewById(R.id.profileLinearLayout).performClick();
		ViewUserProfileActivity mine = start(ViewUserProfileActivity.class, next(launcher).intent);
		idleUntil(() -> text(mine, R.id.userPhraseTextView).equals("Handstands every day"));
		JSONObject info = call(Globals.GET_USER_INFO_URL, "user_id", gus);
		assertEquals(background, info.getString("background_url"));
		// After the picked photo was uploaded, the profile photo URL lies under the user-images
		// prefix.
		assertTrue(info.getString("photo_url").startsWith(Globals.S3_BUCKET_PREFIX_USERIMAGES));
	}
}
