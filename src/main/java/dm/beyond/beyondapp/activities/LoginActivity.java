/*
 * Signs the user in with email and password. The fields are validated locally first. A background
 * login then either opens the navigation screen, sends unverified users to email confirmation, or
 * shows an error dialog chosen by the error code. The last successful email is remembered in
 * shared preferences and prefilled on the next start and in the password-reset dialog. A
 * touch-blocking overlay covers the screen while the login runs, and isActivityRunning, toggled by
 * onPause and onResume, keeps error dialogs from appearing after the screen has left the
 * foreground.
 */
package dm.beyond.beyondapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.utils.ACLRegister;
import dm.beyond.beyondapp.utils.Validators;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private EditText textFieldEmail;
    private EditText textFieldPassword;

    /**
     * Holds the remembered email under userEmail. saveUser reopens it.
     */
    private SharedPreferences mPrefs;

    /**
     * Set by whichever validator fails, then focused by attemptLogin. It stays null until a
     * validation fails.
     */
    private View focusView = null;

    /**
     * Also prefills the input of the password-reset dialog.
     */
    private String defaultUser = "";  // "" -> Has no default user

    /**
     * ProgressBar que sera exibida durante o Login
     */
    private ProgressBar progressBar;

    private RelativeLayout progressBarLayout;

    /**
     * Guarda se a activity está rodando.
     */
    private boolean isActivityRunning = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Fetch the layout texts
        textFieldEmail = ((EditText) findViewById(R.id.email));
        textFieldPassword = ((EditText) findViewById(R.id.password));

        // Try to fetch the default user from SharedPrefs (Remember user)
        mPrefs = getSharedPreferences(getString(R.string.preferences_file_key), MODE_PRIVATE);
        // When the key is absent the field stays empty.
        defaultUser = mPrefs.getString("userEmail", "");
        // Recover always if there is one saved
        textFieldEmail.setText(defaultUser);

        // Link progressbar
        progressBar = findViewById(R.id.login_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = findViewById(R.id.login_progress_bar_layout);
    }

    /**
     * Opens registration on top, leaving this screen on the back stack.
     */
    public void registerUserClick(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void checkLoginClick(View view){
        attemptLogin();
    }

    /**
     * autoDismiss(false) keeps the dialog open on both buttons. Negative therefore dismisses
     * explicitly, and the positive path dismisses only after a reset email is sent. The input
     * takes up to 50 characters, may not be empty, and starts with the remembered email.
     */
    public void forgotPassword(View view) {
        // Cria o dialog para recuperar a senha, passando todos os parametros
        new MaterialDialog.Builder(this)
                .positiveText(R.string.positive_forgot_password)
                .negativeText(R.string.cancel)
                .title(R.string.title_forgot_password)
                .titleGravity(GravityEnum.CENTER)
                .content(R.string.content_forgot_password)
                .contentGravity(GravityEnum.CENTER)
                .autoDismiss(false)
                .contentLineSpacing(0.9f)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputRange(0, 50)
                .input("", defaultUser, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull final MaterialDialog dialog, CharSequence input) {
                        // One toast is made up front, and its text is chosen by the outcome. On a
                        // bad format or a failed request the dialog stays open so the user can
                        // retry.
                        final Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        if (Validators.isEmailValid(input.toString())){
                            ParseUser.requestPasswordResetInBackground(input.toString(), new RequestPasswordResetCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // An email was successfully sent with reset instructions.
                                        dialog.dismiss();
                                        toast.setText(R.string.recovery_email_send);
                                    } else {
                                        // Couldn't send the password reset email.
                                        toast.setText(R.string.email_not_found);
                                    }
                                    toast.show();
                                }
                            });
                        }
                        else{
                            toast.setText(R.string.wrong_email_format);
                            toast.show();
                        }
                    }
                })
                .show();
    }

    /**
     * Clears old errors first, so only this attempt's failures show. The && short-circuits: an
     * invalid email stops before the password is checked, so at most one field gets an error and
     * focusView points to it.
     */
    private void attemptLogin(){
        textFieldEmail.setError(null);
        textFieldPassword.setError(null);


        String email = textFieldEmail.getText().toString();
        String password = textFieldPassword.getText().toString();

        // Checks if is everything correct, setting the focusView in case be any problem
        if(emailIsValid(email) && passwordIsValid(password)){
            doLogin(email, password);
        }
        else{
            this.focusView.requestFocus();
        }
    }

    /**
     * Sets the password error and focus target only on failure. On success it leaves focusView
     * untouched.
     */
    private boolean passwordIsValid(String password) {
        if(Validators.isPasswordValid(password)){
            return true;
        }
        else{
            this.textFieldPassword.setError(getString(R.string.error_invalid_password));
            this.focusView = this.textFieldPassword;
            return false;
        }
    }

    /**
     * Empty is checked before format, so the required-field message wins. For example, "" gets
     * error_field_required and "abc" gets error_invalid_email.
     */
    private boolean emailIsValid(String email) {
        // Verifica se o email não está vazio
        if(email.isEmpty()){
            this.textFieldEmail.setError(getString(R.string.error_field_required));
            this.focusView = this.textFieldEmail;
            return false;
        }
        // Verifica se o email não possui um formato válido
        else if(!Validators.isEmailValid(email)){
            this.textFieldEmail.setError(getString(R.string.error_invalid_email));
            this.focusView = this.textFieldEmail;
            return false;
        }
        // Caso o email não falhe nas validações, retorna que ele é válido
        else{
            return true;
        }
    }

    /**
     * The overlay is shown before the request. It is hidden on every outcome except the unverified
     * path, which closes the screen instead.
     */
    private void doLogin(final String email, final String password) {
        onLoadingStarted();

        ParseUser.logInInBackground(email, password, new LogInCallback() {


            @Override
            public void done(ParseUser user, ParseException e) {
                if (user != null && e == null) {

                    // Verifica se o email está verificado
                    if(!isUserVerified(user)){
                        onEmailNotVerified(email, password);
                        return;
                    }
                    Log.i(TAG,"Login successful, email: "+ email);
                    // The default ACL and the remembered email are set before moving on. finish()
                    // removes the login screen from the back stack.
                    ACLRegister.setDefaultACL();
                    saveUser(email);
                    onLoadingFinished();

                    // Inicia a próxima activity
                    startActivity(new Intent(LoginActivity.this, NavigationBaseActivity.class));
                    finish();
                }
                else {
                    onLoadingFinished();
                    // If the screen was paused between request and reply, it closes quietly
                    // instead of showing a dialog on a screen that is not in front.
                    if (!isActivityRunning) { // Se a activity não está mais em execução, não mostra o dialog de erro
                        Log.i(TAG, "Activity is not running, not showing error dialog.");
                        finish();
                        return;
                    }
                    // EMAIL_NOT_FOUND takes the unverified-email path. CONNECTION_FAILED and
                    // OBJECT_NOT_FOUND map to the no-connection and invalid-parameters messages.
                    // Any other code shows the default error.
                    switch (e.getCode()) {
                        case ParseException.EMAIL_NOT_FOUND:
                            onEmailNotVerified(email, password);
                            break;

                        case ParseException.CONNECTION_FAILED:
                            new MaterialDialog.Builder(LoginActivity.this)
                                    .title(R.string.error)
                                    .content(R.string.error_no_connection)
                                    .positiveText(R.string.ok)
                                    .show();
                            break;

                        case ParseException.OBJECT_NOT_FOUND:
                            new MaterialDialog.Builder(LoginActivity.this)
                                    .title(R.string.error)
                                    .content(R.string.error_invalid_parameters)
                                    .positiveText(R.string.ok)
                                    .show();
                            break;

                        default:
                            new MaterialDialog.Builder(LoginActivity.this)
                                    .title(R.string.error)
                                    .content(R.string.error_default)
                                    .positiveText(R.string.ok)
                                    .show();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Reads the emailVerified field, the same flag that ConfirmEmailActivity polls.
     */
    private boolean isUserVerified(ParseUser user) {
        return user.getBoolean("emailVerified");
    }

    private void onEmailNotVerified(String username, String password) {
        Intent intent = new Intent(this, ConfirmEmailActivity.class);
        intent.putExtra(ConfirmEmailActivity.USERNAME_EXTRA, username);
        intent.putExtra(ConfirmEmailActivity.PASSWORD_EXTRA, password);
        startActivity(intent);

        finish();
    }

    /**
     * Reopens the same preferences file read in onCreate. apply() writes the change
     * asynchronously.
     */
    private void saveUser(String email){
        mPrefs = getSharedPreferences(getString(R.string.preferences_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("userEmail", email);
        editor.apply();
    }

    private void hideKeyboard() {
        // Caso tenha teclado aberto, fecha o teclado
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing if the progress views were not bound. Otherwise it hides the keyboard and
     * blocks window touches until onLoadingFinished.
     */
    public void onLoadingStarted(){
        if(progressBar == null || progressBarLayout == null){
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        hideKeyboard();
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Touch blocking is cleared before the null check, so input comes back even when the progress
     * views are missing.
     */
    public void onLoadingFinished(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if(progressBar == null){
            return;
        }
        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onPause(){
        super.onPause();
        isActivityRunning = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        isActivityRunning = true;
    }
}
