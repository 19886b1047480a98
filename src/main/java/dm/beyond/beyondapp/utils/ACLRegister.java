/*
 * Looks up the role named householdOf_ plus the current user's object id and, when found, makes it
 * the default ACL for objects created later, so only that role can read or write them. The query
 * runs in the background, so objects saved before the callback fires keep the earlier default.
 */
package dm.beyond.beyondapp.utils;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.util.List;

public class ACLRegister {

    public static void setDefaultACL() {
        ParseQuery<ParseRole> roleQuery = ParseQuery.getQuery(ParseRole.class);
        roleQuery.whereEqualTo("name", "householdOf_" + ParseUser.getCurrentUser().getObjectId());
        roleQuery.findInBackground(new FindCallback<ParseRole>() {
            @Override
            public void done(List<ParseRole> parseRoles, ParseException e) {
                if (e == null) {
                    ParseACL defaultACL = new ParseACL();
                    // With no matching role, or after a failed query, the default ACL is left
                    // unchanged.
                    if (parseRoles.size() > 0) {

                        defaultACL.setRoleReadAccess(parseRoles.get(0), true);
                        defaultACL.setRoleWriteAccess(parseRoles.get(0), true);
                        defaultACL.setPublicReadAccess(false);
                        defaultACL.setPublicWriteAccess(false);
                        // Passing false keeps Parse from also granting the current user access on
                        // each new object, so only the role gets it.
                        ParseACL.setDefaultACL(defaultACL, false);
                    }
                }
            }
        });
    }
}
