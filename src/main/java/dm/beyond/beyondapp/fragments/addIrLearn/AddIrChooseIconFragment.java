/*
 * An empty placeholder fragment with no view or logic.
 */
package dm.beyond.beyondapp.fragments.addIrLearn;

import android.app.Fragment;

public class AddIrChooseIconFragment extends Fragment {
}
