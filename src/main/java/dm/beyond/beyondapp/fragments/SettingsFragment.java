/*
 * Builds the settings screen as one RecyclerView list of headers and options, and each option
 * either opens another activity or dialog or runs an account action. It also handles the Alexa
 * link through Amazon authorization and Parse, and the energy price multiplier, which is kept on
 * the singleton, the Parse Place and local preferences. The MutableLiveData fields are shared
 * between the rows and the async callbacks that write them. onCreate must register the
 * authorization listener before any authorize call. onStart then reads the cached token to choose
 * the Alexa row's text.
 */
package dm.beyond.beyondapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.LoginActivity;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.activities.OnboardingListActivity;
import dm.beyond.beyondapp.activities.configuration.AddIrPeripheralActivity;
import dm.beyond.beyondapp.activities.configuration.ConfigurationProductActivity;
import dm.beyond.beyondapp.activities.configuration.EditCustomControlsActivity;
import dm.beyond.beyondapp.activities.configuration.IRCustomActivity;
import dm.beyond.beyondapp.custom.MenuAdapter;
import dm.beyond.beyondapp.custom.SettingsAdapter;
import dm.beyond.beyondapp.custom.settings.Header;
import dm.beyond.beyondapp.custom.settings.Option;
import dm.beyond.beyondapp.fragments.macro.ChooseMacroActivity;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.User;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Receives the Parse results it starts through the two callback interfaces: a created default
 * peripheral, and Alexa link or unlink on the current user.
 */
public class SettingsFragment extends Fragment implements IRPeripheral.ParseCallback, User.ParseUserCallbacks {
    private final String TAG = "SettingsFragment";
    /**
     * Built in onCreate with the listener below registered on it, so authorize requests made from
     * it report to that listener rather than to the caller.
     */
    private RequestContext requestContext;

    /**
     * Held as fields so that callbacks which finish after the list is built can write new text
     * that the rows see; callbacks off the main thread use postValue, the rest use setValue.
     */
    private MutableLiveData<String> energyCost = new MutableLiveData<>();
    private MutableLiveData<String> alexaStatus = new MutableLiveData<>();
    private MutableLiveData<String> mutableVersion = new MutableLiveData<>();

    private ProgressBar progressBar;
    private RelativeLayout progressBarLayout;
    private TextView loadingText;
    private TextView headerText;
    private View view;


    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

//     ---------------------------------------------------
//     ----------------------Lifecycle--------------------
//     ---------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the fragment is not attached; the listener must be registered
        // here, before onAlexaIntegrate can build a request from this context.
        requestContext = RequestContext.create(Objects.requireNonNull(getContext()));
        requestContext.registerListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to the request context so it can deliver authorization results that came
        // back while the fragment was paused.
        requestContext.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts: a cached token for these scopes means the account is
        // linked, so the row offers disconnect; no token or an error offers connect.
        Scope[] scopes = {
                ProfileScope.profile(), ProfileScope.postalCode()
        };

        try {
            AuthorizationManager.getToken(Objects.requireNonNull(getContext()), scopes, new Listener<AuthorizeResult, AuthError>() {
                @Override
                public void onSuccess(AuthorizeResult authorizeResult) {
                    if (authorizeResult.getAccessToken() != null) {
                        // The token callback can arrive after the fragment has left, so it is
                        // checked before reading its strings.
                        if (alexaStatus == null || !isAdded()) return;
                        // postValue is used because the token callback may not run on the main
                        // thread.
                        alexaStatus.postValue(getString(R.string.amazon_disconnect));
                    } else {
                        if (alexaStatus == null || !isAdded()) return;
                        alexaStatus.postValue(getString(R.string.amazon_connect));
                    }
                }

                @Override
                public void onError(AuthError authError) {
                    if (alexaStatus == null || !isAdded()) return;
                    alexaStatus.postValue(getString(R.string.amazon_connect));
                }
            });
        } catch (Exception e) {
            // Only a synchronous failure of getToken lands here; errors reported later go to
            // onError above.
            Toast.makeText(getContext(), R.string.error_connecting_amazon, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        this.view = view;
        RecyclerView rv = view.findViewById(R.id.configuration_list);

        // Progress views are bound before the list exists, so onLoadingStarted and
        // onLoadingFinished can act as soon as the view is created.
        bindProgressLayout(view);

        configureHeader(view);
        Helper.showStatusBar(getActivity(), true);

        //Set elements
        List<SettingsAdapter.Item> list = new ArrayList<>();
        // The order of these calls is the order of the sections on screen, and each helper returns
        // its header first, followed by its options.
        list.addAll(createProductItems());
        list.addAll(createIRItems());
        list.addAll(createIntegrationsItems());
        list.addAll(createOtherItems());
        list.addAll(createAccountItems());

        SettingsAdapter adapter = new SettingsAdapter(getContext(), list);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);

        return view;
    }

    private void configureHeader(View view) {
        ConstraintLayout header = view.findViewById(R.id.header);
        headerText = header.findViewById(R.id.header_text);
        ImageButton cancelIcon = header.findViewById(R.id.cancel_icon);
        ImageButton okIcon = header.findViewById(R.id.ok_icon);

        // The title is the place name held by the PeripheralStructure singleton at the time the
        // view is created.
        headerText.setText(PeripheralStructure.getInstance().placeName);
        int grayColor = getResources().getColor(R.color.graySettings);
        header.setBackgroundColor(grayColor);

        //Configurations
        okIcon.setVisibility(View.GONE);
        cancelIcon.setImageResource(R.drawable.ic_menu_black_24dp);
        // The cancel icon is reused as the menu button and toggles the static menu held by
        // NavigationBaseActivity.
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuAdapter menu = NavigationBaseActivity.menu;
                if (menu.isOpen())
                    menu.close();
                else
                    menu.showMenu();
            }
        });
    }

    private void bindProgressLayout(View view) {
        progressBar = view.findViewById(R.id.nav_base_progress_bar);
        // Tints the spinner white with MULTIPLY so it shows over the loading layout.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(),R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        loadingText = view.findViewById(R.id.nav_base_loading_text);
    }

//    ---------------------------------------------------
//    ---------------------Create Items------------------
//    ---------------------------------------------------

    private List<SettingsAdapter.Item> createProductItems(){
        Header productsHeader = new Header(getString(R.string.app_name));

        // Both product options open the same activity and differ only in the PRODUCT_TYPE extra;
        // they start through the host activity, so the result goes to NavigationBaseActivity and
        // not to this fragment.
        Option newProducts = new Option(R.drawable.ic_add_white, getString(R.string.app_name), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getContext(), ConfigurationProductActivity.class);
                it.putExtra("PRODUCT_TYPE", "PRODUCT_SOCKET");
                getActivity().startActivityForResult(it, NavigationBaseActivity.CONFIGURATION_PRODUCT_REQUEST_CODE);
            }
        });
        Option oldProduct = new Option(R.drawable.submenu_icon_configwifi, getString(R.string.configuration_wifi), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getContext(), ConfigurationProductActivity.class);
                it.putExtra("PRODUCT_TYPE", "PRODUCT_ONE");
                getActivity().startActivityForResult(it, NavigationBaseActivity.CONFIGURATION_PRODUCT_REQUEST_CODE);
            }
        });

        ArrayList<SettingsAdapter.Item> items = new ArrayList<>();
        items.add(productsHeader);
        items.add(newProducts);
        items.add(oldProduct);

        return items;
    }


    private List<SettingsAdapter.Item> createIRItems(){
        Header electronicsHeader = new Header(getString(R.string.configuration_eletronics));

        Option newEletronic = new Option(R.drawable.ic_add_white, getString(R.string.configuration_add), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chooser dialog first; the activity is started only after the user picks
                // a kind.
                SettingsFragment.this.onAddIr();
            }
        });


        Option customControls = new Option(R.drawable.ic_devices_24dp, getString(R.string.configuration_controls), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getContext(), IRCustomActivity.class);
                getActivity().startActivityForResult(it, NavigationBaseActivity.CUSTOM_IR_REQUEST_CODE);
            }
        });

        Option macros = new Option(R.drawable.ic_timer_48dp, getString(R.string.configuration_macro), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getContext(), ChooseMacroActivity.class);
                // Uses the literal request code 4 rather than a NavigationBaseActivity constant.
                getActivity().startActivityForResult(it, 4);
            }
        });

        ArrayList<SettingsAdapter.Item> items = new ArrayList<>();
        items.add(electronicsHeader);
        items.add(newEletronic);
        items.add(customControls);
        items.add(macros);

        return items;
    }

    private List<SettingsAdapter.Item> createIntegrationsItems(){
        Header integrationsHeader = new Header(getString(R.string.configuration_integrations));
        // The row shows alexaStatus, which onStart and the link callbacks fill in.
        Option alexa = new Option(R.drawable.ic_extension_24dp, getString(R.string.configuration_alexa), alexaStatus, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's current text picks the action: if it equals the disconnect string, the
                // link is removed; otherwise, including while no value has arrived yet,
                // authorization starts.
                if (Objects.equals(alexaStatus.getValue(), getString(R.string.amazon_disconnect))) {
                    SettingsFragment.this.onAlexaDesintegrate();
                } else {
                    SettingsFragment.this.onAlexaIntegrate();
                }
            }
        });

        ArrayList<SettingsAdapter.Item> items = new ArrayList<>();
        items.add(integrationsHeader);
        items.add(alexa);

        return items;
    }

    private List<SettingsAdapter.Item> createOtherItems(){
        Option onboarding = new Option(R.drawable.ic_help, getString(R.string.configuration_onboarding), new MutableLiveData<String>(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), OnboardingListActivity.class));
            }
        });

        // Stays empty if the package lookup throws, so the version row then shows an empty value.
        String versionCode = "";
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String strPrice;
        try {
            // Any NullPointerException raised while reading or formatting the multiplier falls
            // back to the price-not-found text.
            strPrice = getPriceMultiplierFormatted(PeripheralStructure.getInstance().priceMultiplier);
        } catch (NullPointerException e) {
            strPrice = getString(R.string.price_not_found);
        }

        energyCost.setValue(strPrice);
        Header otherHeader = new Header(getString(R.string.configuration_other));
        Option energy = new Option(R.drawable.ic_energy, getString(R.string.configuration_energy_cost), energyCost, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               SettingsFragment.this.onPriceClicked();
            }
        });

        mutableVersion.setValue(versionCode);
        // The version row only displays a value; its click does nothing.
        Option version = new Option(R.drawable.ic_info, getString(R.string.configuration_version), mutableVersion, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Rows with no value get a fresh empty MutableLiveData instead of a shared field.
        Option help = new Option(R.drawable.ic_help, getString(R.string.configuration_help), new MutableLiveData<String>(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.homeapp.example"));
                startActivity(browserIntent);
            }
        });

        List<SettingsAdapter.Item> list = new ArrayList<>();
        list.add(otherHeader);
        list.add(onboarding);
        list.add(energy);
        list.add(version);
        list.add(help);

        return list;
    }

    private List<SettingsAdapter.Item> createAccountItems(){
        Header account = new Header(getString(R.string.configuration_account));

        Option logout = new Option(R.drawable.ic_logout, getString(R.string.logout_config), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsFragment.this.logout();
            }
        });

        List<SettingsAdapter.Item> list = new ArrayList<>();
        list.add(account);
        list.add(logout);

        return list;
    }





//    ---------------------------------------------------
//    -------------------Business Logic------------------
//    ---------------------------------------------------

    private void updatePriceMultiplier(String newPrice) {
        // Replaces a comma with a point before parsing, so "0,85" becomes 0.85f. If parsing
        // throws, the outer catch logs it and the singleton keeps its old value. Otherwise the
        // singleton is updated at once, the Place with the current placeId is fetched and saved,
        // and then the value is written to preferences. Exceptions thrown inside the callbacks are
        // not caught by this try.
        final Float priceMultiplierNumber;
        try {
            String newPriceNoCommas = newPrice.replace(",",".");
            priceMultiplierNumber = Float.valueOf(newPriceNoCommas);

            PeripheralStructure current = PeripheralStructure.getInstance();
            current.priceMultiplier = priceMultiplierNumber;

            ParseQuery<Place> queryPlaces = ParseQuery.getQuery(Place.class);
            queryPlaces.whereContains("objectId", PeripheralStructure.getInstance().placeId);

            queryPlaces.getFirstInBackground(new GetCallback<Place>() {
                @Override
                public void done(final Place place, final ParseException e) {
                    // The query can finish after the fragment has detached, and the preference
                    // write below needs the activity.
                    if (getContext() == null) {
                        Log.d(TAG, "IllegalStateException, no context attached. Returning to avoid crash");
                        return;
                    }

                    if (e == null) {
                        place.setPriceMultiplier(priceMultiplierNumber);
                        place.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Runs inside the save callback, whatever error it received.
                                savePriceMultiplier(priceMultiplierNumber);
                            }
                        });

                    } else {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The result does not come back here: it goes to the listener registered on requestContext,
     * which then fetches the profile.
     */
    private void onAlexaIntegrate(){
        Toast.makeText(getContext(), R.string.connecting_amazon, Toast.LENGTH_SHORT).show();

        try {
            // Requests the userId scope in addition to the two scopes that onStart checks.
            AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                    .addScopes(ProfileScope.profile(), ProfileScope.postalCode(), ProfileScope.userId())
                    .build());
        } catch(Exception e){
            Toast.makeText(getContext(), R.string.error_connecting_amazon, Toast.LENGTH_SHORT).show();
        }
    }

    private void onAlexaDesintegrate(){
        // The current Parse user is cast to User, and passing this routes the result to
        // onAlexaDesintegrated.
        User currentUser = (User) ParseUser.getCurrentUser();
        currentUser.desintegrateAlexa(this);
    }

    /**
     * Called after authorization succeeds; a null Amazon user id stops the flow, so the Parse user
     * is left unchanged.
     */
    private void fetchUserProfile() {
        com.amazon.identity.auth.device.api.authorization.User.fetch(Objects.requireNonNull(getContext()),
                new Listener<com.amazon.identity.auth.device.api.authorization.User, AuthError>() {
            @Override
            public void onSuccess(com.amazon.identity.auth.device.api.authorization.User amazonUser) {
                String amazonId = amazonUser.getUserId();
                if (amazonId == null) {
                    Log.d(TAG, "Invalid amazonId");
                    return;
                }
                SettingsFragment.this.updateCurrentUser(amazonId);
            }
            @Override
            public void onError(AuthError authError) {
                Log.d(TAG, "Auth error fetching user profile");
            }
        });

    }

    private void updateCurrentUser(String amazonId){
        User currentUser = (User) ParseUser.getCurrentUser();
        if (currentUser == null){
            Log.d(TAG, "No current user");
            return;
        }

        Log.v(TAG, "Updating current user with amazon id: " + amazonId);
        // The result comes back through onAlexaIntegrated; the instruction dialog opens right
        // away, without waiting for that save.
        currentUser.integrateAlexa(amazonId, this);
        showAlexaInstructionDialog();
    }

    private void showAlexaInstructionDialog(){
        Activity activity = getActivity();

        if (activity == null){
            Log.d(TAG, "Unable to show alexa final instruction");
            return;
        }

        // Called from the Amazon profile callback, so the dialog is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(Objects.requireNonNull(getContext()))
                        .title(R.string.alexa_instruction_title)
                        .content(R.string.alexa_instruction_body)
                        .positiveText(R.string.alexa_instruction_positive_button)
                        .negativeText(R.string.alexa_instruction_negative_button)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The negative button opens the Alexa onboarding, and the positive
                                // button only closes the dialog.
                                alexaOnboarding();
                            }
                        })
                        .show();
            }
        });

    }

    private void alexaOnboarding(){
        Intent it = new Intent(getContext(), OnboardingActivity.class);
        // OnboardingActivity reads this key to show the Alexa flow.
        it.putExtra("onboarding-type-extra", OnboardingActivity.OnboardingOptions.ALEXA);
        startActivity(it);
    }

    private void onAddIr() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] options = {"Infravermelho", "Radiofrequência", "Controle Customizado"};
        // -1 leaves no item preselected; index 0 maps to "ir", 1 to "rf" and 2 to "custom", and
        // the dialog closes after any pick.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                Log.d(TAG, "Choosed: " + index);
                switch (index) {
                    case 0:
                        onAddIrChoosed("ir");
                        break;
                    case 1:
                        onAddIrChoosed("rf");
                        break;
                    case 2:
                        onAddIrChoosed("custom");
                        break;
                }

                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    private void onAddIrChoosed(String model) {
        Intent i = new Intent(getContext(), AddIrPeripheralActivity.class);
        i.putExtra("model", model);
        // Passes the chosen model in the "model" extra, and the result goes to the host activity
        // under its add-peripheral request code.
        getActivity().startActivityForResult(i, NavigationBaseActivity.ADD_IR_PERIPHERAL_REQUEST_CODE);
    }

    @Override
    public void onDefaultPeripheralCreated(IRPeripheral irPeripheral) {
        onLoadingFinished();

        Intent i = new Intent(getActivity(), EditCustomControlsActivity.class);
        i.putExtra("extra-ir-peripheral", (Serializable)irPeripheral);
        startActivityForResult(i, 6);
    }

//    -------------------------------------------------------------
//    --------Bussines Logic Part 2 - Various ------
//    -------------------------------------------------------------

    private void onPriceClicked() {
        // The input is prefilled with the current multiplier to two decimals, takes phone-style
        // characters so that comma and point can be typed, and accepts 0 to 20 characters.
        new MaterialDialog.Builder(getContext())
                .title(R.string.enter_price_value)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(0, 20)
                .input(String.format("%.2f", PeripheralStructure.getInstance().priceMultiplier), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        SettingsFragment.this.onPriceUpdated(input.toString());
                    }
                })
                .show();
    }

    private void onPriceUpdated(String price) {
        // Checks only that the text parses as a number, a comma taken as the decimal point as in
        // updatePriceMultiplier; the text itself is shown and passed on unchanged.
        try {
            Double.valueOf(price.replace(",", "."));
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), "O valor informado não é válido", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The row shows the text exactly as typed, for example "0,85" gives the currency string
        // followed by "0,85 kWh", while the Parse and preference copies get the parsed float.
        String priceStr = getString(R.string.currency) + price + " kWh";
        energyCost.setValue(priceStr);
        updatePriceMultiplier(price);
    }

    private String getPriceMultiplierFormatted(Float price) {
        // String.format uses the default locale, so 0.856f becomes the currency string followed by
        // " 0.86 kWh" or " 0,86 kWh", depending on the device.
        return getString(R.string.currency) + " " + String.format("%.2f", price) + " kWh";
    }

    private void savePriceMultiplier(Float price) {
        // Stored in the app's private preferences file, named by a string resource, under the key
        // "currentPriceMultiplier".
        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("currentPriceMultiplier", price);
        editor.apply();
    }

    private void logout(){
        // The host must be a NavigationBaseActivity or the cast throws. The current place is
        // cleared first, then the Parse user and cached data, and only then is the login screen
        // started and the host finished.
        NavigationBaseActivity navigationBaseActivity = (NavigationBaseActivity) getActivity();
        navigationBaseActivity.cleanCurrentPlace();

        User.makeLogout();
        PeripheralStructurePopulator.cleanData();
        Intent it = new Intent(getActivity(), LoginActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        getActivity().finish();
    }

    public void onLoadingStarted(String text) {
        // Returns without blocking touches if the views have not been bound yet, which happens
        // before onCreateView.
        if (loadingText == null || progressBarLayout == null || progressBar == null) {
            return;
        }

        // Sets FLAG_NOT_TOUCHABLE on the whole window so no input reaches it while loading;
        // onLoadingFinished clears the flag.
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );

        // A null text keeps whatever loading text was last shown.
        if (text != null) {
            loadingText.setText(text);
        }

        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }


    public void onLoadingFinished() {
        // The touch block is cleared before the null check, so input comes back even when the
        // progress views were never bound.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (progressBarLayout == null) {
            return;
        }

        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAlexaIntegrated() {
        // Setting the disconnect text makes the next click on the Alexa row remove the link.
        alexaStatus.setValue(getString(R.string.amazon_disconnect));
        Toast.makeText(getContext(), R.string.conected_amazon, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAlexaDesintegrated() {
        Toast.makeText(getContext(), R.string.disconnected_amazon, Toast.LENGTH_SHORT).show();
        alexaStatus.setValue(getString(R.string.amazon_connect));
    }

    /**
     * Amazon authorization callbacks.
     */
    private AuthorizeListener listener = new AuthorizeListener() {
        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            Log.d(TAG, "Authorize resul success: " + authorizeResult.toString());
            SettingsFragment.this.fetchUserProfile();
        }

        @Override
        public void onError(AuthError authError) {
            Log.d(TAG, "Authorize error: " + authError.toString());
        }

        @Override
        public void onCancel(AuthCancellation authCancellation) {
            Log.d(TAG, "Authorize cancellation: " + authCancellation.toString());
        }
    };

}
