/*
 * Shows an instruction screen that lets the user either continue to Wi-Fi registration or skip it.
 * The host activity must implement SkipWifiConfigListener, which onAttach checks. The next button
 * calls startRegisterWifiActivity(false). The skip button opens a confirmation dialog whose
 * positive button calls startSelectRoomActivity. onCreateView inflates the layout into rootView,
 * which populateFragment then reads, so populateFragment must run after inflation.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import dm.beyond.beyondapp.R;

public class SkipWifiConfigFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so the button handlers assume the fragment is still
     * attached.
     */
    SkipWifiConfigListener mListener;

    /**
     * Kept so populateFragment can look up the buttons after onCreateView has inflated the layout.
     */
    View rootView;

    public SkipWifiConfigFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stops at attach time when the host does not implement the listener, instead of failing
        // on the first button press.
        if (!(context instanceof SkipWifiConfigListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mListener = (SkipWifiConfigListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_skip_register_wifi, container, false);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks the input method to hide any open soft keyboard while this screen is being built.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        ImageView instructionImage = rootView.findViewById(R.id.register_wifi_instruction_image);

        // Loaded through Glide with this fragment, so the request follows the fragment's
        // lifecycle.
        Glide.with(this).load(R.drawable.configurations_one_loading).into(instructionImage);

        populateFragment();

        return rootView;
    }

    /**
     * Public, but it depends on rootView, so a call before onCreateView throws
     * NullPointerException.
     */
    public void populateFragment() {
        Button mNextButton = rootView.findViewById(R.id.register_wifi_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always passes false as isRegularSocket.
                mListener.startRegisterWifiActivity(false);
            }
        });

        Button mSkipButton = rootView.findViewById(R.id.register_wifi_skip_button);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping needs confirmation. The negative button only closes the dialog, while
                // confirming goes on to choosing the product's room.
                new MaterialDialog.Builder(getContext())
                        .negativeText("Cancelar")
                        .positiveText("Confirmar")
                        .buttonsGravity(GravityEnum.CENTER)
                        .contentGravity(GravityEnum.CENTER)
                        .contentLineSpacing(0.9f)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mListener.startSelectRoomActivity();
                            }
                        })
                        .content(R.string.register_wifi_instruction_later)
                        .show();
            }
        });
    }

    public interface SkipWifiConfigListener {
        void startRegisterWifiActivity(boolean isRegularSocket);

        void startSelectRoomActivity();
    }
}
