/*
 * Shows a swipe-to-refresh list of scanned Wi-Fi networks and asks for a password for the one
 * tapped. Three parallel lists hold the network names, signal values and encryption strings, and
 * the same index picks one network in each. The lists arrive through the fragment arguments and
 * later through setWifiParameters. The host activity must implement ChooseWifiFragmentListener,
 * which is bound in onAttach. A swipe asks the host to rescan, and the host answers by calling
 * setWifiParameters, which also stops the spinner. Confirming the password dialog hands the chosen
 * network's name, encryption and typed password back to the host.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.WifiAdapter;

import java.util.ArrayList;

public class ChooseWifiFragment extends Fragment {

    private static final String TAG = "ChooseWifiFragment";
    /**
     * newInstance stores the three lists under these keys and onCreate reads them back, so both
     * places must use the same keys.
     */
    private static final String ARG_SSID_LIST = "ssidList";
    private static final String ARG_SIGNAL_LIST = "signalList";
    private static final String ARG_ENCRYPTION_LIST = "encryptionList";

    /**
     * Position i in each of the three lists describes the same network, and both the adapter rows
     * and the dialog are indexed by that position.
     */
    private ArrayList<String> ssidList;
    private ArrayList<Integer> signalList;
    private ArrayList<String> encryptionList;
    /**
     * Created in onCreateView, so setWifiParameters can only run after the view exists.
     */
    private WifiAdapter wifiAdapter;
    /**
     * Null before onAttach and after onDetach.
     */
    public ChooseWifiFragmentListener listener;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Reassigned every time a dialog is built, so the OK callback reads the field of the most
     * recently opened dialog.
     */
    private EditText passwordInput;


    /**
     * Keeping the lists in the argument bundle lets them be read back in onCreate when the system
     * recreates the fragment.
     */
    public static ChooseWifiFragment newInstance(ArrayList<String> ssidList, ArrayList<Integer> signalList, ArrayList<String> encryptionList) {
        ChooseWifiFragment fragment = new ChooseWifiFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_SSID_LIST, ssidList);
        args.putIntegerArrayList(ARG_SIGNAL_LIST, signalList);
        args.putStringArrayList(ARG_ENCRYPTION_LIST, encryptionList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the lists stay null, and onCreateView needs them, because it calls
        // toArray on them.
        if (getArguments() != null) {
            ssidList = getArguments().getStringArrayList(ARG_SSID_LIST);
            signalList = getArguments().getIntegerArrayList(ARG_SIGNAL_LIST);
            encryptionList = getArguments().getStringArrayList(ARG_ENCRYPTION_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_choose_wifi, container, false);
        // The adapter gets only names and signals; the encryption of a network is looked up in
        // encryptionList when the dialog is confirmed.
        wifiAdapter = new WifiAdapter(getActivity(), ssidList.toArray(new String[ssidList.size()]), signalList.toArray(new Integer[signalList.size()]));

        ListView wifiList = rootView.findViewById(R.id.choose_wifi_list);
        wifiList.setAdapter(wifiAdapter);
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row position matches the list index because the adapter arrays are built
                // from the lists in the same order.
                showEnterWifiPasswordDialog(position);
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.choose_wifi_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Log.i(TAG, "Refresh on swipe!");
                // The spinner keeps turning until the host delivers new data through
                // setWifiParameters.
                listener.refreshWifiList();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails right at attach instead of later, on
        // the first swipe or dialog confirmation.
        if (context instanceof ChooseWifiFragmentListener) {
            listener = (ChooseWifiFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ChooseWifiDialogFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any swipe or dialog callback that runs after this would find the listener null.
        listener = null;
    }

    /**
     * Replaces all three lists together, so they stay aligned by index, then rebuilds the adapter
     * arrays and redraws the list.
     */
    public void setWifiParameters(ArrayList<String> ssidList, ArrayList<Integer> signalList, ArrayList<String> encryptionList) {

        this.ssidList = ssidList;
        this.signalList = signalList;
        this.encryptionList = encryptionList;

        wifiAdapter.setWifiParameters(ssidList.toArray(new String[ssidList.size()]), signalList.toArray(new Integer[signalList.size()]));
        wifiAdapter.notifyDataSetChanged();

        // The spinner is stopped here whether the update came from a swipe or from another call.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public interface ChooseWifiFragmentListener {

        void onWifiPasswordSet(String ssid, String encryption, String password);
        void refreshWifiList();
    }

    private void showEnterWifiPasswordDialog(final int wifiPosition) {
        // autoDismiss(false) keeps the buttons from closing the dialog on their own, so each
        // callback hides the keyboard and then dismisses it explicitly.
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .autoDismiss(false)
                .customView(R.layout.wifi_dialog_custom_view, true)
                .widgetColor(ResourcesCompat.getColor(getResources(), R.color.buttonGray, null))
                .title(ssidList.get(wifiPosition))
                .titleColor(ResourcesCompat.getColor(getResources(), R.color.blackBackground, null))
                .theme(Theme.LIGHT)
                .positiveText(R.string.ok)
                .positiveColor(ResourcesCompat.getColor(getResources(), R.color.blackBackground, null))
                .negativeText(R.string.cancel)
                .negativeColor(ResourcesCompat.getColor(getResources(), R.color.blackBackground, null))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        ChooseWifiFragment.hideKeyboard(getContext());
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        ChooseWifiFragment.hideKeyboard(getContext());
                        dialog.dismiss();

                        // wifiPosition picks the matching entries. Tapping row 2, for example,
                        // sends ssidList[2], encryptionList[2] and the current text of the
                        // password field.
                        listener.onWifiPasswordSet(ssidList.get(wifiPosition), encryptionList.get(wifiPosition), passwordInput.getText().toString());
                    }
                })
                .build();

        // The field can only be looked up after build(), because the custom view is inflated by
        // the builder.
        passwordInput = dialog.getCustomView().findViewById(R.id.password);
        CheckBox showPasswordCheckBox = dialog.getCustomView().findViewById(R.id.showPassword);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Both the input type and the transformation are switched. Checked shows the text
                // as typed, and unchecked masks it with the password transformation.
                if (!isChecked) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                if (!isChecked) { // hide password
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else { // show password
                    passwordInput.setTransformationMethod(null);
                }
            }
        });

        // Focus goes to the password field before the dialog appears, and the keyboard is
        // requested right after, so typing can start at once.
        passwordInput.requestFocus();
        dialog.show();
        ChooseWifiFragment.showKeyboard(getContext());
    }

    /**
     * The context must provide the input method service, and the keyboard is toggled rather than
     * tied to a specific view.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The context is cast to Activity. Any failure, such as a context that is not an Activity, is
     * caught and printed so the dialog callback can still dismiss. The window is set to keep the
     * keyboard hidden, and the keyboard is also closed from the focused view's window token when
     * one exists.
     */
    public static void hideKeyboard(Context context) {
        try {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (((Activity) context).getCurrentFocus() != null
                    && ((Activity) context).getCurrentFocus().getWindowToken() != null) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(((Activity) context).getCurrentFocus()
                                .getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
