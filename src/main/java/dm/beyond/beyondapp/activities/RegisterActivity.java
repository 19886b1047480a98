/*
 * Signs up a new account from an email and a repeated password. registerUserClick validates the
 * fields locally, then doRegistration calls signUpInBackground behind a loading overlay that
 * blocks touches. On success the email is stored in shared preferences, a per-user ParseRole is
 * saved and made the default ACL, and ConfirmEmailActivity is opened. On failure the error code
 * picks a dialog message or a redirect. isActivityRunning follows pause and resume, so a failure
 * arriving after the user leaves finishes the activity instead of showing a dialog.
 */
package dm.beyond.beyondapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.utils.Validators;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";
    private EditText textFieldEmail;
    private EditText textFieldPassword;
    private EditText textFieldRepeatPassword;
    /**
     * Field to focus after a failed validation; the failing validator sets it, so it is non-null
     * whenever registerUserClick reaches its else branch.
     */
    private View focusView = null;

    // Loading dialogs
    private ProgressBar progressBar;
    private RelativeLayout progressBarLayout;


    // Activity status
    private boolean isActivityRunning = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        textFieldEmail = findViewById(R.id.email);
        textFieldPassword = findViewById(R.id.password);
        textFieldRepeatPassword = findViewById(R.id.confirm_password);

        progressBar = findViewById(R.id.register_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = findViewById(R.id.register_progress_bar_layout);
    }

    public void registerUserClick(View v) {
        // Clear errors
        textFieldEmail.setError(null);
        textFieldPassword.setError(null);
        textFieldRepeatPassword.setError(null);

        // Store values at the time of the register attempt.
        String email = textFieldEmail.getText().toString();
        String password = textFieldPassword.getText().toString();
        String passwordConfirmation = textFieldRepeatPassword.getText().toString();

        // Validate user data, password and email
        if(emailIsValid(email) &&
           passwordIsValid(password, passwordConfirmation)) {

            // Register user to server
            doRegistration(email, password);

        } else {
            // Because && short-circuits, an invalid email stops before the passwords are checked,
            // so only the email error shows.
            focusView.requestFocus();
        }
    }

    private boolean emailIsValid(String email) {
        // Empty input gets the "required" error before the format check; either failure points
        // focusView at the email field.
        boolean isEmpty = email.isEmpty();
        if (isEmpty) {
            textFieldEmail.setError(getString(R.string.error_field_required));
            focusView = textFieldEmail;
            return false;
        }
        boolean isValid = Validators.isEmailValid(email);
        if(!isValid) {
            textFieldEmail.setError(getString(R.string.error_invalid_email));
            focusView = textFieldEmail;
            return false;
        }
        return true;
    }

    private boolean passwordIsValid(String password, String passwordConfirmation) {
        // The password's own rules are checked first; the confirmation is compared only when the
        // password is valid.
        boolean isValid = Validators.isPasswordValid(password);
        if(isValid) {
            boolean isConfirmed = Validators.isPasswordConfirmationValid(password, passwordConfirmation);
            if(isConfirmed) {
                return true;
            } else {
                // A mismatch puts the error on the first password field but moves focus to the
                // confirmation field.
                textFieldPassword.setError(getString(R.string.error_passwords_does_not_match));
                focusView = textFieldRepeatPassword;
                return false;
            }
        } else {
            textFieldPassword.setError(getString(R.string.error_invalid_password));
            focusView = textFieldPassword;
            return false;
        }
    }

    // Register new user to the server
    private void doRegistration(final String email, final String password) {
        // The email serves as both username and email, so the getUsername() value later passed to
        // onRegisterSucceed equals it.
        final ParseUser user = ParseObject.create(ParseUser.class);

        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        // Stored as an ordinary field on the user object under this key.
        user.put("emailVerificationEnabled", true);

        // The overlay goes up before the async call starts; the callback removes it first,
        // whatever the outcome.
        onLoadingStarted();

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // Update the UI to stop the loading layer
                onLoadingFinished();

                // e == null means sign-up succeeded and the user now has an objectId, which the
                // role name needs.
                if (e == null) {
                    // Save use informations at shared preferences
                    saveUserOnPreferences(email);

                    // Creates a role for the user
                    doCreateRoleForUser(user, password);

                } else {

                    // If the activity is not running anymore,
                    // don't show the error dialog, but finish the activity.
                    if (!isActivityRunning) {
                        Log.i(TAG, "Activity is not running, not showing error dialog.");
                        finish();
                        return;
                    }

                    // Default message
                    String message = null;

                    // Look for specific messages
                    switch (e.getCode()) {
                        // Connection failure and timeout share one message, and EMAIL_NOT_FOUND
                        // leads to email confirmation instead of a dialog. Any other code gets the
                        // generic register error.
                        case ParseException.INVALID_EMAIL_ADDRESS:
                            message = getString(R.string.register_invalid_email);
                            break;
                        case ParseException.USERNAME_TAKEN:
                            message = getString(R.string.register_username_taken);
                            break;
                        case ParseException.EMAIL_TAKEN:
                            message = getString(R.string.register_email_taken);
                            break;
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            message = getString(R.string.error_no_connection);
                            break;
                        case ParseException.EMAIL_NOT_FOUND:
                            //Email not verified
                            onEmailNotVerified(email, password);
                            // Returns before the dialog code because onEmailNotVerified has
                            // already started another screen and finished this one.
                            return;
                        default:
                            message = getString(R.string.register_error);
                            break;
                    }

                    // Don't do anything, when the message is null
                    if (message == null) {
                        return;
                    }

                    // Show the error message
                    new MaterialDialog.Builder(RegisterActivity.this)
                            .title(R.string.error)
                            .content(message)
                            .positiveText(R.string.ok)
                            .show();
                }
            }
        });
    }

    private void onEmailNotVerified(String username, String password) {
        // Passes the email and password as extras, then finishes so this form is not left behind
        // the confirmation screen.
        Intent intent = new Intent(this, ConfirmEmailActivity.class);
        intent.putExtra(ConfirmEmailActivity.USERNAME_EXTRA, username);
        intent.putExtra(ConfirmEmailActivity.PASSWORD_EXTRA, password);
        startActivity(intent);
        finish();
    }

    /**
     * apply() writes asynchronously without reporting a result. The email goes under userEmail in
     * the same file that OnboardingActivity writes.
     */
    private void saveUserOnPreferences(String email) {
        // Get preferences
        SharedPreferences preferences = getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);

        // Get editor
        SharedPreferences.Editor editor = preferences.edit();

        // Put user info
        editor.putString("userEmail", email);

        // Apply changes
        editor.apply();
    }

    private void doCreateRoleForUser(final ParseUser user, final String password) {
        if (user == null) {
            return;
        }

        // The role itself is readable by anyone but writable only by the new user.
        ParseACL userACL = new ParseACL();
        userACL.setPublicReadAccess(true);
        userACL.setWriteAccess(user, true);

        // The name is built from the user's objectId, so each user gets a distinct role, with the
        // new user as its first member.
        final ParseRole userRole = new ParseRole("householdOf_"+user.getObjectId(), userACL);
        userRole.getUsers().add(user);
        userRole.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A failed role save shows the register error and goes no further, so no default
                // ACL points at a role that was not stored.
                if (e != null) {
                    new MaterialDialog.Builder(RegisterActivity.this)
                            .title(R.string.error)
                            .content(R.string.register_error)
                            .positiveText(R.string.ok)
                            .show();
                    return;
                }
                // After the role is saved, later objects created through the SDK get this
                // default ACL: read and write only for role members, with no public access. The
                // false argument keeps the current user from being added to each ACL separately,
                // so access comes through the role.
                ParseACL roleACL = new ParseACL();
                roleACL.setRoleReadAccess(userRole, true);
                roleACL.setRoleWriteAccess(userRole, true);
                roleACL.setPublicReadAccess(false);
                roleACL.setPublicWriteAccess(false);
                ParseACL.setDefaultACL(roleACL, false);
                // Opens confirmation with the same credentials; unlike onEmailNotVerified, this
                // screen is not finished.
                onRegisterSucceed(user.getUsername(), password);
            }
        });
    }

    private void onRegisterSucceed(String username, String password) {
        Intent intent = new Intent(this, ConfirmEmailActivity.class);
        intent.putExtra(ConfirmEmailActivity.USERNAME_EXTRA, username);
        intent.putExtra(ConfirmEmailActivity.PASSWORD_EXTRA, password);
        startActivity(intent);
    }

    private void hideKeyboard() {
        // Hides the keyboard through the focused view's window token; with nothing focused nothing
        // is hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Touches are blocked and the keyboard hidden before the view check, so the window locks even
     * when the overlay views are missing.
     */
    public void onLoadingStarted() {
        // Disable touches while loading
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Hide soft keyboard
        hideKeyboard();

        // Check if the view exists
        if (progressBarLayout == null || progressBar == null) {
            return;
        }

        // Sets progressbar layout to show
        progressBarLayout.bringToFront();
        // bringToFront raises the overlay and the bar above the form in their parents' drawing
        // order.
        progressBarLayout.setVisibility(View.VISIBLE);

        // Sets progressbar to show
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Touches are restored before the view check, so input comes back even without an overlay.
     */
    public void onLoadingFinished() {
        // Enable user touch
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Check if the view exists
        if (progressBarLayout == null) {
            return;
        }

        // Sets progressbar to hide
        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // After the default back handling, the touch block and overlay are cleared.
        onLoadingFinished();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the screen as away, so a failed sign-up arriving later finishes the activity
        // instead of showing a dialog.
        isActivityRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back in the foreground, failures show dialogs again.
        isActivityRunning = true;
    }
}
