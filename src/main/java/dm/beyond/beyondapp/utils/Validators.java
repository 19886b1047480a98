/*
 * Static input checks: email format via Android's pattern, a password of four or more characters,
 * and an exact confirmation match.
 */
package dm.beyond.beyondapp.utils;

import android.util.Patterns;

public class Validators {
    public static boolean isEmailValid(String email) {return Patterns.EMAIL_ADDRESS.matcher(email).matches();}

    public static boolean isPasswordValid(String password) {
        return password.length() >= 4;
    }

    public static boolean isPasswordConfirmationValid(String password, String passwordConfirmation) {
        return password.equals(passwordConfirmation);
    }
}
