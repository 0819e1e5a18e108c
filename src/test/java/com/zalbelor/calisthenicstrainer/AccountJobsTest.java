/*
 * Robolectric tests that drive account flows through real activities. They cover signing in with a
 * password or the Facebook button, registering and verifying by mail, and recovering access. They
 * also cover signing out, being logged out on code 66, being asked to update on 666, and changing
 * then deleting the account. The static helpers start activities, fill forms, find the launcher's
 * community page and read mail from the server's outbox. Each test follows the intents that its
 * clicks start, through next(), and starts them itself to continue the flow. System properties
 * supply the Facebook identities and the minimum version, and each test clears them in finally.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

	// ---- helpers shared with ProfileJobsTest

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, and idle() then runs before
		// the caller gets it.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The launcher is opened with goto 4, the same value the profile screen and the register
	 * result use for the network page.
	 */
	static LauncherPagerActivity networkPage() {
		return start(LauncherPagerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LauncherPagerActivity.class).putExtra("goto", 4));
	}

	static View community(LauncherPagerActivity launcher) {
		// Returns the view of the launcher's CommunityFragment page, which holds the login form
		// and the register button.
		return FirstStartTest.pageView(launcher, CommunityFragment.class);
	}

	static String screen(IntentForResult started) {
		// Classes in the app package have a short name that starts with a dot, for example
		// ".EditProfileActivity". Removing the dots gives "EditProfileActivity".
		return started.intent.getComponent().getShortClassName().replace(".", "");
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	static void type(Activity activity, int id, String text) {
		// The decor view covers the whole activity layout, so ids are found anywhere on the
		// screen.
		type(activity.getWindow().getDecorView(), id, text);
	}

	static void signIn(View form, String username, String password) {
		type(form, R.id.usernameEditText, username);
		type(form, R.id.passwordEditText, password);
		form.findViewById(R.id.loginButton).performClick();
	}

	static void awaitToast(int message) {
		// The string resource is resolved first, then idleUntil waits until the latest toast shows
		// exactly that text.
		String expected = RuntimeEnvironment.getApplication().getString(message);
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	static SharedPreferences login() {
		// The same prefs file in which the app stores user_id and user_password.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.USER_LOGIN_PREFS, 0);
	}

	static String lastMail() {
		// Last mail in the server's outbox; get(size - 1) throws if nothing was sent.
		List<String> outbox = server.outbox();
		return outbox.get(outbox.size() - 1);
	}

	/** The upload form of a routine, opened as RoutineActivity's upload button does. */
	static AddProjectActivity uploadForm() {
		// networkPage() runs first. The form then takes the first routine in Globals' list and
		// passes its id and author, as an upload would.
		networkPage();
		Routine routine = Globals.getInstance().getRoutinesArrayList().get(0);
		return start(AddProjectActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddProjectActivity.class)
				.putExtra("mode", 2).putExtra("routine_id_extra", routine.getId())
				.putExtra("editing", true).putExtra("uploading", true)
				.putExtra("created_by_user_id", routine.getUserId()).putExtra("created_by_user_name", routine.getUserName()));
	}

	// ---- sign in

	@Test
	public void signInOnTheNetworkPageWithAPasswordAndWithFacebook() {
		// registerVerifiedUser returns the new user's id, which is checked against the stored
		// login below.
		int ana = server.registerVerifiedUser("ana", "ana@example.com", "pw-ana");
		LauncherPagerActivity launcher = networkPage();
		View page = community(launcher);

		signIn(page, "ana", "wrong");
		// A wrong password only raises the dialog, and the page stays usable for the next attempt.
		awaitDialog(R.string.invalid_username_or_password);

		signIn(page, "ana", "pw-ana");
		// The first successful login opens EditProfileActivity with request code 6 and stores the
		// user id.
		IntentForResult firstLogin = next(launcher);
		assertEquals("EditProfileActivity", screen(firstLogin));
		assertEquals(6, firstLogin.requestCode);
		assertEquals(ana, login().getInt("user_id", 0));

		// Signing in again with the same account opens the network page, whose title bar reads
		// "Network".
		signIn(page, "ana", "pw-ana");
		LauncherPagerActivity network = start(LauncherPagerActivity.class, next(launcher).intent);
		assertEquals("Network", text(network, R.id.appTitleBar));

		// The Facebook button reads this identity from system properties; finally clears them so
		// that later tests start without one.
		System.setProperty("facebook.identity.id", "fb-41");
		System.setProperty("facebook.identity.token", "fb-token-41");
		System.setProperty("facebook.identity.email", "fiona@example.com");
		try {
			page.findViewById(R.id.facebookLoginButton).performClick();
			assertEquals("EditProfileActivity", screen(next(launcher)));
			// A Facebook login stores the token as the user's password.
			assertEquals("fb-token-41", login().getString("user_password", ""));
		} finally {
			System.clearProperty("facebook.identity.id");
			System.clearProperty("facebook.identity.token");
			System.clearProperty("facebook.identity.email");
		}
	}

	@Test
	public void signInOnTheUploadFormWithFacebookThenOutAndInWithAPassword() {
		server.registerVerifiedUser("ana", "ana@example.com", "pw-ana");
		System.setProperty("facebook.identity.id", "fb-42");
		System.setProperty("facebook.identity.name", "Fiona Fb");
		System.setProperty("facebook.identity.token", "fb-token-42");
		try {
			// Each login and logout starts the form again, and the test restarts it from that
			// intent. The label then names the account now signed in.
			AddProjectActivity form = uploadForm();
			assertEquals(View.VISIBLE, form.findViewById(R.id.loginLayout).getVisibility());
			form.findViewById(R.id.facebookLoginButton).performClick();
			form = start(AddProjectActivity.class, next(form).intent);
			assertEquals("Logged in as Fiona Fb.", text(form, R.id.loggenInAsTextView));

			form.findViewById(R.id.logoutTextView).performClick();
			form = start(AddProjectActivity.class, next(form).intent);
			assertEquals(View.VISIBLE, form.findViewById(R.id.loginLayout).getVisibility());
			signIn(form.getWindow().getDecorView(), "ana", "pw-ana");
			form = start(AddProjectActivity.class, next(form).intent);
			assertEquals("Logged in as ana.", text(form, R.id.loggenInAsTextView));
		} finally {
			System.clearProperty("facebook.identity.id");
			System.clearProperty("facebook.identity.name");
			System.clearProperty("facebook.identity.token");
		}
	}

	// ---- create an account

	@Test
	public void createAnAccountThenVerifyTheEmailToSignIn() throws Exception {
		server.registerVerifiedUser("taken", "taken@example.com", "x");
		LauncherPagerActivity launcher = networkPage();
		View page = community(launcher);
		type(page, R.id.usernameEditText, "nina@example.com");
		type(page, R.id.passwordEditText, "pw-nina");
		page.findViewById(R.id.registerButton).performClick();
		// Register is started for a result with code 5 and is prefilled from the page's two
		// fields.
		IntentForResult request = next(launcher);
		assertEquals(5, request.requestCode);
		Register register = start(Register.class, request.intent);
		assertEquals("nina@example.com", text(register, R.id.emailEditText));
		assertEquals("pw-nina", text(register, R.id.passwordEditText));

		type(register, R.id.usernameEditText, "taken");
		register.findViewById(R.id.registerButton).performClick();
		awaitDialog(R.string.that_username_is_already_taken_);

		type(register, R.id.usernameEditText, "nina");
		register.findViewById(R.id.registerButton).performClick();
		awaitDialog(R.string.we_sent_you_a_verification_link_);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		idleUntil(register::isFinishing);
		// The register screen's result is handed back to the launcher by the test, and the
		// launcher then asks for goto 4.
		shadowOf(launcher).receiveResult(request.intent, shadowOf(register).getResultCode(), null);
		assertEquals(4, next(launcher).intent.getIntExtra("goto", 0));

		// Not verified yet: login.php answers 3 and the app explains.
		signIn(page, "nina", "pw-nina");
		IntentForResult help = next(launcher);
		assertEquals("HelpActivity", screen(help));
		assertEquals(Globals.VERIFY_EMAIL_HELP, help.intent.getIntExtra("help_mode", 0));

		String mail = lastMail();
		// Opening the link, from its first "http" to the end of the mail, verifies the address, so
		// the same sign-in then succeeds.
		new URL(mail.substring(mail.indexOf("http"))).openStream().close();
		signIn(page, "nina", "pw-nina");
		assertEquals("EditProfileActivity", screen(next(launcher)));
	}

	@Test
	public void aPasswordOutsideLatin1SignsInOnlyAsItself() throws Exception {
		LauncherPagerActivity launcher = networkPage();
		View page = community(launcher);
		type(page, R.id.usernameEditText, "olga@example.com");
		type(page, R.id.passwordEditText, "пароль-7");
		page.findViewById(R.id.registerButton).performClick();
		Register register = start(Register.class, next(launcher).intent);
		type(register, R.id.usernameEditText, "olga");
		register.findViewById(R.id.registerButton).performClick();
		awaitDialog(R.string.we_sent_you_a_verification_link_);
		String mail = lastMail();
		new URL(mail.substring(mail.indexOf("http"))).openStream().close();

		// The wrong password has the same length and ending. It could only pass if the non-Latin-1
		// letters were lost, for example all turned into one replacement character, so the check
		// shows they are compared as typed.
		signIn(page, "olga", "ЖЖЖЖЖЖ-7");
		awaitDialog(R.string.invalid_username_or_password);
		signIn(page, "olga", "пароль-7");
		assertEquals("EditProfileActivity", screen(next(launcher)));
	}

	// ---- recover access

	@Test
	public void recoverAccessWithATemporaryPasswordOrTheVerificationMail() {
		server.registerVerifiedUser("omar", "omar@example.com", "forgotten");
		AddProjectActivity form = uploadForm();
		form.findViewById(R.id.forgotPasswordTextView).performClick();
		ForgotPasswordActivity recovery = start(ForgotPasswordActivity.class, next(form).intent);
		assertEquals("Account recovery", text(recovery, R.id.appTitleBar));
		type(recovery, R.id.emailEditText, "omar@example.com");
		recovery.findViewById(R.id.resetPasswordButton).performClick();
		awaitDialog(R.string.instructions_have_been_sent_to_the_e_mail_you_provided_);
		String mail = lastMail();
		String before = recovery.getString(R.string.your_password_has_been_temporarily_set_to_);
		// The temporary password is cut between the resource sentence and the next '.' after it,
		// so "...set to abc123." gives "abc123". The sentence itself must therefore contain no
		// '.'.
		String temporary = mail.substring(mail.indexOf(before) + before.length(), mail.indexOf('.', mail.indexOf(before)));

		LauncherPagerActivity launcher = networkPage();
		View page = community(launcher);
		signIn(page, "omar", temporary);
		assertEquals("EditProfileActivity", screen(next(launcher)));

		// The verification mail again: this address has none pending.
		page.findViewById(R.id.neverGotTheLinkTextView).performClick();
		ForgotPasswordActivity resend = start(ForgotPasswordActivity.class, next(launcher).intent);
		resend.findViewById(R.id.resetPasswordButton).performClick();
		// An empty address only raises a toast, before any request is sent.
		awaitToast(R.string.please_enter_your_e_mail_);
		type(resend, R.id.emailEditText, "omar@example.com");
		resend.findViewById(R.id.resetPasswordButton).performClick();
		// The address is already verified, so no mail is pending and the dialog says so.
		awaitDialog(R.string.no_pending_verification);
	}

	// ---- sign out

	@Test
	public void signOutFromMyAccount() {
		loginAs("rosa");
		AccountConfigActivity account = start(AccountConfigActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountConfigActivity.class));
		account.findViewById(R.id.logoutButton).performClick();
		Intent home = next(account).intent;
		// A plain logout, unlike the deletion below, sets no just_deleted_account flag.
		assertFalse(home.getBooleanExtra("just_deleted_account", false));
		LauncherPagerActivity launcher = start(LauncherPagerActivity.class, home);
		assertEquals("Log in", text(launcher, R.id.appTitleBar));
		assertEquals(View.VISIBLE, community(launcher).findViewById(R.id.loginLayout).getVisibility());

		// Logged out, "My account" asks for a login first and comes back here after it.
		start(AccountConfigActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountConfigActivity.class));
		// When signed out, AccountConfigActivity leads back to the launcher. The intent carries
		// its own class in the redirect bundle and goto 4, so the launcher can reopen it after
		// login.
		Intent redirect = next(launcher).intent;
		assertEquals(AccountConfigActivity.class, redirect.getBundleExtra("redirect").getSerializable("activity"));
		assertEquals(4, redirect.getIntExtra("goto", 0));
	}

	// ---- a community screen answered 66 (invalid credentials) or 666 (update the app)

	@Test
	public void aStoredKeyThatNoLongerMatchesLogsOutToTheNetworkPage() {
		loginAs("vera");
		// Changing the stored password makes the next request fail its credentials, and the inbox
		// answers by starting the launcher.
		login().edit().putString(Globals.USER_PASSWORD, "changed-elsewhere").commit();
		InboxActivity inbox = start(InboxActivity.class, new Intent(RuntimeEnvironment.getApplication(), InboxActivity.class));
		LauncherPagerActivity launcher = start(LauncherPagerActivity.class, next(inbox).intent);
		awaitToast(R.string.please_login_again);
		// The stored id is cleared, so the launcher shows its login page.
		assertEquals(0, login().getInt(Globals.USER_ID, 0));
		assertEquals("Log in", text(launcher, R.id.appTitleBar));
	}

	@Test
	public void anAppBelowTheServicesMinimumVersionIsAskedToUpdate() {
		loginAs("vera");
		// With 1.1 as the minimum version, the inbox sends the user back to the launcher, which
		// shows the update dialog.
		System.setProperty("standin.min_version", "1.1");
		try {
			InboxActivity inbox = start(InboxActivity.class, new Intent(RuntimeEnvironment.getApplication(), InboxActivity.class));
			LauncherPagerActivity launcher = start(LauncherPagerActivity.class, next(inbox).intent);
			awaitDialog(R.string.sorry_but_you_must_update_);
			assertEquals("Log in", text(launcher, R.id.appTitleBar));
		} finally {
			System.clearProperty("standin.min_version");
		}
	}

	// ---- manage the account

	@Test
	public void changeUsernameEmailAndPasswordThenDeleteTheAccount() {
		loginAs("paula");
		// A second account exists so that renaming to its name fails.
		server.registerVerifiedUser("quinn", "quinn@example.com", "q");
		SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.findViewById(R.id.myAccountLinearLayout).performClick();
		AccountConfigActivity account = start(AccountConfigActivity.class, next(settings).intent);
		assertEquals("Logged in as paula.", text(account, R.id.loggedInAsTextView));

		type(account, R.id.usernameEditText, "quinn");
		account.findViewById(R.id.changeUsernameButton).performClick();
		awaitDialog(R.string.that_username_is_already_taken_);
		type(account, R.id.usernameEditText, "paula2");
		account.findViewById(R.id.changeUsernameButton).performClick();
		idleUntil(() -> text(account, R.id.loggedInAsTextView).equals("Logged in as paula2."));

		type(account, R.id.emailEditText, "p2@example.com");
		account.findViewById(R.id.changeEmailButton).performClick();
		// The cleared field marks a finished email change.
		idleUntil(() -> text(account, R.id.emailEditText).isEmpty());

		type(account, R.id.oldPasswordEditText, "nope");
		type(account, R.id.newPasswordEditText, "new-pw");
		account.findViewById(R.id.changePasswordButton).performClick();
		awaitDialog(R.string.the_current_password_is_wrong_);
		// This is the password that loginAs set for this account. After the change, the stored
		// password becomes the new one.
		type(account, R.id.oldPasswordEditText, "secret-paula");
		account.findViewById(R.id.changePasswordButton).performClick();
		idleUntil(() -> login().getString("user_password", "").equals("new-pw"));
		// Logging in at the service with the new email and password confirms that both changes
		// reached the server.
		assertEquals(1, call(Globals.LOGIN_URL, "username", "p2@example.com", "password", "new-pw").optInt("success"));

		account.findViewById(R.id.cloudBackupLinearLayout).performClick();
		assertEquals("CloudBackupActivity", screen(next(account)));

		account.findViewById(R.id.deleteAccountButton).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent home = next(account).intent;
		// Deletion flags the home intent, and the launcher then shows the sign-up-again dialog.
		assertTrue(home.getBooleanExtra("just_deleted_account", false));
		start(LauncherPagerActivity.class, home);
		awaitDialog(R.string.you_can_sign_up_again_at_any_time_with_the_same_e_mail_and_username_if_they_are_still_available_);
		assertEquals(0, login().getInt("user_id", 0));
		// After deletion, login.php answers 2 for the old credentials, and the local id is already
		// 0.
		assertEquals(2, call(Globals.LOGIN_URL, "username", "paula2", "password", "new-pw").optInt("success"));
	}
}
