/*
 * Drives the account screens in Robolectric and checks what reaches the server. It covers sign-up
 * with a password mismatch and a duplicate address, unverified login, confirmation polling,
 * resend, login, password reset and logout. Tests read stored rows and captured mails through
 * inherited helpers and wait for background work with waitUntil. The static helpers find launched
 * activities by class and views by their text. After each test, the default ACL that sign-up and
 * login leave behind is cleared.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseACL;
import com.parse.ParseUser;

import dm.beyond.beyondapp.activities.ConfirmEmailActivity;
import dm.beyond.beyondapp.activities.LoginActivity;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.RegisterActivity;
import dm.beyond.beyondapp.fragments.SettingsFragment;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Jobs 1-6: sign up, confirm e-mail, resend verification, log in, reset password, log out. */
public class AccountJobsTest extends HostsTest {

    /**
     * Runs after every test. Otherwise, objects saved by the next test would still get the
     * previous user's role ACL.
     */
    @After
    public void clearDefaultAcl() {
        // Sign-up and login set a process-wide default ACL for their user's role.
        ParseACL.setDefaultACL(null, false);
    }

    /**
     * The mismatched confirmation is rejected first. The matching one then signs up, and the user,
     * role, membership, mail and ACL are checked on the server.
     */
    @Test
    public void signUpMakesUserRoleAndDefaultAclThenConfirmScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        withText(login.getWindow().getDecorView(), "Criar conta").performClick();
        // Built from the intent the login tap queued, so it gets whatever extras login passed.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                started(login, RegisterActivity.class)).setup().get();
        String email = newEmail();
        EditText password = register.findViewById(R.id.password);
        EditText confirm = register.findViewById(R.id.confirm_password);
        ((EditText) register.findViewById(R.id.email)).setText(email);
        password.setText(PASSWORD);
        confirm.setText("other123");
        View signUp = withText(register.getWindow().getDecorView(), "Cadastrar");
        signUp.performClick();
        assertEquals(register.getString(R.string.error_passwords_does_not_match), password.getError().toString());
        assertTrue(confirm.hasFocus());

        confirm.setText(PASSWORD);
        signUp.performClick();
        // Sign-up completes off the main thread, so the test waits for it. The credentials travel
        // as extras because the confirmation screen logs in again while it polls.
        Intent next = waitForStarted(register, ConfirmEmailActivity.class);
        assertEquals(email, next.getStringExtra("username-extra"));
        assertEquals(PASSWORD, next.getStringExtra("password-extra"));

        JSONObject user = rows("_User", "{\"username\":\"" + email + "\"}").getJSONObject(0);
        String id = user.getString("objectId");
        assertTrue(user.getBoolean("emailVerificationEnabled"));
        assertFalse(user.getBoolean("emailVerified"));
        // The role is named after the new user's id. It must be readable by everyone and writable
        // by that user.
        JSONObject role = rows("_Role", "{\"name\":\"householdOf_" + id + "\"}").getJSONObject(0);
        assertTrue(role.getJSONObject("ACL").getJSONObject("*").getBoolean("read"));
        assertTrue(role.getJSONObject("ACL").getJSONObject(id).getBoolean("write"));
        // $relatedTo lists the members of the role's users relation, which confirms that the new
        // user was added to it.
        JSONArray members = rows("_User", "{\"$relatedTo\":{\"object\":{\"__type\":\"Pointer\",\"className\":\"_Role\","
                + "\"objectId\":\"" + role.getString("objectId") + "\"},\"key\":\"users\"}}");
        assertEquals(id, members.getJSONObject(0).getString("objectId"));
        // The first mail captured for the address must be the verification mail.
        assertEquals("verifyEmail", mailsTo(email).get(0).getString("type"));
        // What the user saves from now on is shared with the household role only.
        Room room = new Room();
        room.setName("Sala");
        room.save();
        // The whole ACL is compared as a string. A public or per-user entry next to the role entry
        // would therefore fail the check.
        JSONObject acl = rows("Room", "{\"objectId\":\"" + room.getObjectId() + "\"}").getJSONObject(0).getJSONObject("ACL");
        assertEquals("{\"role:householdOf_" + id + "\":{\"read\":true,\"write\":true}}", acl.toString());

        // The same address again: the server's answer in a dialog.
        signUp.performClick();
        // The duplicate address is refused by the server, so the dialog shows up later and must be
        // waited for.
        waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(register.getString(R.string.register_username_taken),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /**
     * Login of an unverified account opens the confirmation screen and finishes login. Following
     * the mail link then lets the screen's polling open home.
     */
    @Test
    public void unverifiedLoginWaitsOnConfirmScreenUntilTheMailLinkIsFollowed() throws Exception {
        String email = signedUp(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, email, PASSWORD);
        ConfirmEmailActivity confirm = Robolectric.buildActivity(ConfirmEmailActivity.class,
                waitForStarted(login, ConfirmEmailActivity.class)).setup().get();
        assertTrue(login.isFinishing());

        // A 302 redirect is the answer the test expects when the server accepts the link.
        assertEquals(302, follow(mailsTo(email).get(0).getString("link")));
        waitForStarted(confirm, NavigationBaseActivity.class);
        assertEquals(confirm.getString(R.string.confirm_email_done), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        // The stored row, not just the app's state, must show the account as verified.
        assertTrue(rows("_User", "{\"username\":\"" + email + "\"}").getJSONObject(0).getBoolean("emailVerified"));
    }

    /**
     * For three seconds, pumps the main looper in 100 ms slices and asserts that each slice
     * returns within a second, so polls must not block it. It then checks that nothing opens after
     * the screen is gone.
     */
    @Test
    public void confirmScreenPollsWithoutHoldingTheMainThreadAndStopsWhenLeft() throws Exception {
        String email = signedUp(false);
        Intent intent = new Intent().putExtra("username-extra", email).putExtra("password-extra", PASSWORD);
        ActivityController<ConfirmEmailActivity> controller = Robolectric.buildActivity(ConfirmEmailActivity.class, intent).setup();
        // Polls come and go while the screen keeps answering at once.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long start = System.currentTimeMillis();
            // idleFor advances the looper clock and runs the tasks that come due, the screen's
            // scheduled polls among them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("main thread held", System.currentTimeMillis() - start < 1000);
        }
        // signedUp logged out, so a current user here can only come from the screen's own login.
        assertNotNull(ParseUser.getCurrentUser()); // a poll has answered

        // The user leaves, then verifies: the left screen opens nothing.
        controller.get().finish();
        // Takes the activity through the rest of its lifecycle to destroy, as happens when the
        // user leaves the screen.
        controller.pause().stop().destroy();
        assertEquals(302, follow(mailsTo(email).get(0).getString("link")));
        // Gives any poll still queued three seconds to run before the check that home was never
        // started.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(started(controller.get(), NavigationBaseActivity.class));
    }

    /**
     * Resending from the confirmation screen must produce a second verifyEmail mail, whose link
     * also verifies the account.
     */
    @Test
    public void resendWritesASecondVerificationMail() throws Exception {
        String email = signedUp(false);
        Intent intent = new Intent().putExtra("username-extra", email).putExtra("password-extra", PASSWORD);
        ConfirmEmailActivity confirm = Robolectric.buildActivity(ConfirmEmailActivity.class, intent).setup().get();
        // Each poll logs in anew, and the server then drops the session of the login before: tap
        // when a poll's answer waits on the main thread, so that no login is under way.
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(20);

        // The toast appears at once, while the mail is written by the server and is waited for
        // below.
        confirm.findViewById(R.id.resend_button).performClick();
        assertEquals("A confirmação de email foi enviada", ShadowToast.getTextOfLatestToast());
        waitUntil("the second mail", () -> mails(email).size() == 2);
        // Index 1 is the resent mail; index 0 is the mail from sign-up.
        JSONObject again = mails(email).get(1);
        assertEquals("verifyEmail", again.getString("type"));

        // The new link verifies the account; the screen's polling then opens home.
        assertEquals(302, follow(again.getString("link")));
        waitForStarted(confirm, NavigationBaseActivity.class);
    }

    /**
     * A wrong password shows the invalid-parameters dialog. After it is dismissed, the right
     * password opens home with one session, and a new login screen comes prefilled with the
     * address.
     */
    @Test
    public void loginWithWrongThenRightPasswordOpensHomeAndRemembersEmail() throws Exception {
        String email = signedUp(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, email, "wrong123");
        waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.error_invalid_parameters), error.getContentView().getText().toString());
        error.getActionButton(DialogAction.POSITIVE).performClick();

        logIn(login, email, PASSWORD);
        waitForStarted(login, NavigationBaseActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        // Exactly one session for the user, so the failed attempt left none behind.
        assertEquals(1, rows("_Session", userPointer(ParseUser.getCurrentUser().getObjectId())).length());

        // A fresh login screen must show the address, so it has to outlive the finished screen.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(email, ((EditText) next.findViewById(R.id.email)).getText().toString());
    }

    /**
     * An unknown address gets an error toast and the dialog stays open. A known address closes the
     * dialog and yields a reset mail whose link redirects.
     */
    @Test
    public void forgotPasswordWritesResetMailAndRejectsUnknownEmail() throws Exception {
        String email = signedUp(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        withText(login.getWindow().getDecorView(), login.getString(R.string.title_forgot_password)).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();

        // Prefixing the fresh address gives one that no account uses.
        dialog.getInputEditText().setText("x" + email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the error toast", () -> login.getString(R.string.email_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        dialog.getInputEditText().setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the sent toast", () -> login.getString(R.string.recovery_email_send).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        // The last mail is taken because the address may also hold a verification mail from
        // sign-up.
        JSONObject reset = mailsTo(email).get(mailsTo(email).size() - 1);
        assertEquals("passwordReset", reset.getString("type"));
        assertEquals(302, follow(reset.getString("link")));
    }

    /**
     * Logs out from the settings list. It checks that login starts with CLEAR_TOP, home finishes,
     * the current user and the saved place are gone, and the server session is deleted.
     */
    @Test
    public void logoutFromSettingsEndsTheSessionAndShowsLogin() throws Exception {
        User user = loggedInUserWithPlace();
        assertEquals(1, rows("_Session", userPointer(user.getObjectId())).length());
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        waitUntil("the rooms", () -> !HomeJobsTest.overlay(home).isShown()
                && home.findViewById(R.id.fragmentGridView) != null);
        home.findViewById(R.id.cancel_icon).performClick();
        home.findViewById(R.id.menuConfig).performClick();
        waitUntil("the settings", () -> home.getSupportFragmentManager().findFragmentById(R.id.view_content)
                instanceof SettingsFragment);

        RecyclerView list = home.findViewById(R.id.configuration_list);
        // The logout row is at the end of the list and may not be laid out yet. The list is
        // scrolled there and the row is waited for.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the logout row", () -> withText(list, home.getString(R.string.logout_config)) != null);
        View row = withText(list, home.getString(R.string.logout_config));
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();

        Intent next = started(home, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes login close the activities above it in the task instead of
        // stacking on them.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        // The key must be removed outright, not just emptied.
        assertFalse(home.getSharedPreferences(home.getString(R.string.preferences_file_key), 0).contains("currentPlace"));
        // Logout must delete the user's session on the server, not only forget it locally.
        assertEquals(0, rows("_Session", userPointer(user.getObjectId())).length());
    }

    /** A user signed up as the SDK does it (verified through the master key or not), then logged out. */
    private static String signedUp(boolean verified) throws Exception {
        // Signs up through the SDK, which makes the user current. The optional PUT marks the user
        // verified without using the mail link, and logOut leaves the test with no current user.
        User user = new User();
        String email = newEmail();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.signUp();
        if (verified) rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("emailVerified", true));
        ParseUser.logOut();
        return email;
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Taps the button found by its visible label.
        withText(login.getWindow().getDecorView(), "Entrar").performClick();
    }

    private static String userPointer(String id) {
        // Where clause that matches rows whose user pointer names that _User id; the tests use it
        // to count sessions.
        return "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}}";
    }

    private static List<JSONObject> mails(String email) {
        // Wraps the checked exception so mails can be called inside a waitUntil lambda.
        try {
            return mailsTo(email);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The next started activity of that class (others started on the way are skipped). */
    static Intent started(Activity activity, Class<?> type) {
        // Drains the queue of started intents in order. Each intent is returned at most once, and
        // intents of other classes met before the match are used up.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    static Intent waitForStarted(Activity activity, Class<?> type) {
        // A one-element array lets the lambda pass out the intent it found.
        Intent[] found = {null};
        waitUntil(type.getSimpleName(), () -> (found[0] = started(activity, type)) != null);
        assertNotNull(found[0]);
        return found[0];
    }

    /** The first view under root that shows the text. */
    static View withText(View root, String text) {
        // Depth-first search through children in index order; only a text equal to the whole
        // string matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
