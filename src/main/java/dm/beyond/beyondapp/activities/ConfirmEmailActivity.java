/*
 * Waits for the user to confirm their email. It logs in with the username and password passed in
 * and checks the user's emailVerified flag, retrying every two seconds until the flag is true.
 * Once it is, the screen opens the navigation screen and closes. A resend button calls the
 * resendVerification cloud function for the username, at most once every ten seconds.
 */
package dm.beyond.beyondapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import dm.beyond.beyondapp.R;

import java.util.HashMap;

public class ConfirmEmailActivity extends AppCompatActivity {

    private static final String TAG = "ConfirmEmail";

    /**
     * Keys of the intent extras the caller must set. Both values are reused for every login
     * attempt.
     */
    public static final String PASSWORD_EXTRA = "password-extra";
    public static final String USERNAME_EXTRA = "username-extra";

    private String password;
    private String username;
    private VerificationRunnable verificationRunnable;
    /**
     * Runs each retry two seconds after the answer before it, on the main thread, without holding
     * that thread in between.
     */
    private final Handler handler = new Handler();

    /**
     * Contém a data em milissegundos do último email de verificação enviado
     */
    private long lastSentMili = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_email_layout);
        // Extras are read before polling starts, because the runnable copies username and password
        // when it is created.
        getExtras();
        bindLayout();

        startBackgroundVerification();
    }

    private void getExtras() {
        Intent intent = getIntent();
        username = intent.getStringExtra(USERNAME_EXTRA);
        password = intent.getStringExtra(PASSWORD_EXTRA);
    }

    private void bindLayout() {
        Button resendButton = findViewById(R.id.resend_button);
        // Vibrates briefly on press. Returning false leaves the event unconsumed, so the click
        // listener still fires.
        resendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Vibrator vibe = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(100);
                }
                return false;
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "A confirmação de email foi enviada", Toast.LENGTH_SHORT).show();
                verifySendVerification();
            }
        });
    }

    /**
     * Throttles resends. lastSentMili starts at 0, so the first click always passes. A click 4000
     * ms after the last send gives 4000 < 10000 and is dropped. The time is stored before the
     * call, so a failed send still counts toward the interval.
     */
    private void verifySendVerification() {
        long now = System.currentTimeMillis();
        if(now - lastSentMili < 10000){
            Log.d(TAG, "Unable to resend verification, interval smaller than 5s");
            return;
        }
        lastSentMili = now;

        resendVerification();
    }

    private void resendVerification() {
        Log.d(TAG, "Sending verification...");
        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        // The result is only logged, and the user gets no feedback from it.
        ParseCloud.callFunctionInBackground("resendVerification", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null){
                    Log.d(TAG, "Email send again");
                }
                else{
                    Log.d(TAG, "Email error: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * run() is called directly, so the first login request starts from onCreate. Each retry is
     * chained from the login callback.
     */
    private void startBackgroundVerification() {
        verificationRunnable = new VerificationRunnable(username, password);
        verificationRunnable.run();
    }

    public class VerificationRunnable implements Runnable{

        String username;
        String password;

        VerificationRunnable(String username, String password){
            this.username = username;
            this.password = password;
        }

        /**
         * A login failure or an unverified user schedules run() again after 2000 ms. Polling
         * therefore goes on until the flag is true or the screen is destroyed.
         */
        private LogInCallback onLoginCallback = new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (isDestroyed()) {
                    return;
                }
                if (e != null) {
                    Log.d(TAG, "User with email not found");
                    handler.postDelayed(VerificationRunnable.this, 2000);
                } else {

                    if(user.getBoolean("emailVerified")){
                        onEmailVerified();
                    }
                    else{
                        Log.d(TAG, "User with email not found");
                        handler.postDelayed(VerificationRunnable.this, 2000);
                    }
                }
            }
        };

        @Override
        public void run() {
            ParseUser.logInInBackground(username, password, onLoginCallback);
        }
    }

    /**
     * Finishing removes this screen, so back does not return to it.
     */
    private void onEmailVerified() {
        Toast.makeText(this, R.string.confirm_email_done, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, NavigationBaseActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends the polling: a scheduled retry is dropped, and the answer of a
        // login under way is ignored.
        handler.removeCallbacks(verificationRunnable);
        super.onDestroy();
    }
}
