/*
 * Lists the current user's Parse peripherals whose type is "Custom" and splits them into an IR
 * list and an RF list by their rf flag. Each list gets a CustomIRControlsAdapter, and tapping a
 * row opens EditCustomControlsActivity for that control. The add buttons open a name dialog,
 * create the control with two background saves, and then open the editor for it. When the editor
 * returns RESULT_OK the whole query runs again. Every Parse call is wrapped in
 * onLoadStart/onLoadEnd, which block touches on the window and show the loading overlay.
 */
package dm.beyond.beyondapp.activities.configuration;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.placeListview.CustomIRControlsAdapter;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Activity that displays the lists of the user's custom infrared/rf controls.
 */

public class IRCustomActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the chosen control is passed, as a Serializable, to
     * EditCustomControlsActivity.
     */
    public static final String EXTRA_IR_PERIPHERAL = "extra-ir-peripheral";
    ListView irControlsListView;
    ListView rfControlsListView;
    /**
     * Both lists are replaced with new instances on each load rather than cleared, so an adapter
     * built earlier keeps the list it was given.
     */
    List<IRPeripheral> irControls = new ArrayList<>();
    List<IRPeripheral> rfControls = new ArrayList<>();
    CustomIRControlsAdapter irControlsAdapter;
    CustomIRControlsAdapter rfControlsAdapter;

    /**
     * Request code that onActivityResult matches to decide whether to reload.
     */
    public static final int REQUEST_EDIT_CUSTOM = 6;
    /**
     * Dialog item types. Only ADD_RF_CONTROL is ever compared; any other value creates an IR
     * control.
     */
    public static final String ADD_IR_CONTROL = "ir";
    public static final String ADD_RF_CONTROL = "rf";

    ImageView addRFButton;
    ImageView addIRButton;



    ProgressBar progressBar;
    RelativeLayout progressBarLayout;
    TextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_custom_controls);
        irControlsListView = findViewById(R.id.ir_types_list);
        rfControlsListView = findViewById(R.id.my_controls_rf_listview);
        addRFButton =findViewById(R.id.add_rf_custom);
        addIRButton =findViewById(R.id.add_ir_custom);

        progressBar = findViewById(R.id.my_custom_controls_progress_bar);
        // MULTIPLY with pure white tints the spinner drawable to the white colour resource.
        progressBar.getIndeterminateDrawable().setColorFilter
                (ContextCompat.getColor(getApplicationContext(), R.color.whitePure),
                        PorterDuff.Mode.MULTIPLY);
        progressBarLayout = findViewById(R.id.my_custom_controls_progress_bar_layout);
        loadingText = findViewById(R.id.my_custom_controls_loading_text);

        //listener of add RF button
        addRFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildNewItemDialog(ADD_RF_CONTROL).build().show();
            }
        });
        //listener of add IR button
        addIRButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildNewItemDialog(ADD_IR_CONTROL).build().show();
            }
        });

        // Starts the first query; the lists stay empty until onCustomControlsLoaded runs from its
        // callback.
        loadCustomControls();
    }

    /**
     * Called when the user finished loading the custom controls of own user
     *
     * @param results List of custom controls of own user.
     */
    public void onCustomControlsLoaded(List<IRPeripheral> results) {
        // Fresh lists stop a reload, such as the one after an edit, from appending the same
        // controls a second time to the previous results.
        irControls = new ArrayList<>();
        rfControls = new ArrayList<>();
        splitCustomControls(results);


        buildAdapters();
    }

    /**
     * Routes each control by getRf(): true goes to rfControls, false to irControls. The query
     * order is kept inside each list.
     */
    private void splitCustomControls(List<IRPeripheral> results) {
        for (IRPeripheral customControl : results) {
            if (customControl.getRf()) {
                rfControls.add(customControl);
            } else {
                irControls.add(customControl);
            }
        }
    }

    /**
     * Builds the adapters for both custom listView, and one for the irControls and another for
     * the rfControls.
     *
     */
    private void buildAdapters() {
        // With either list view missing, no adapters are built and the split lists are simply
        // held.
        if(irControlsListView == null || rfControlsListView == null){
            return;
        }

        buildIRItems();
        buildRFItems();
    }

    /**
     * Method that builds the adapters for the irControls.
     *
     */
    public void buildIRItems() {
        irControlsAdapter = new CustomIRControlsAdapter(this, irControls);
        irControlsListView.setAdapter(irControlsAdapter);

        // The adapters list on the PeripheralStructure singleton is created lazily. Every build
        // appends one more adapter, and this class never removes entries.
        if(PeripheralStructure.getInstance().adapters == null){
            PeripheralStructure.getInstance().adapters = new ArrayList<>();
        }
        PeripheralStructure.getInstance().adapters.add(irControlsAdapter);

        irControlsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes irControls, the same list given to the adapter, so the
                // tapped row and the opened control match.
                startAddCommandsToControlActivity(irControls.get(position));

            }
        });

    }

    /**
     * Method that builds the adapters for the rfControls.
     *
     */
    public void buildRFItems() {
        rfControlsAdapter = new CustomIRControlsAdapter(this, rfControls);
        rfControlsListView.setAdapter(rfControlsAdapter);

        if(PeripheralStructure.getInstance().adapters == null){
            PeripheralStructure.getInstance().adapters = new ArrayList<>();
        }
        PeripheralStructure.getInstance().adapters.add(rfControlsAdapter);

        rfControlsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startAddCommandsToControlActivity(rfControls.get(position));

            }
        });

    }

    /**
     * Creates a dialog, asking the what's the name of the new control's brand.
     *
     * @return builder of the dialog.
     */
    public MaterialDialog.Builder buildNewItemDialog(final String itemType) {
        // The name is limited to 0–20 characters, and the false flag passed to input() disallows
        // an empty name. The positive button triggers onInput.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(getString(R.string.enter_new_control_name))
                .positiveText(R.string.create)
                .negativeText(R.string.cancel)
                .inputRange(0, 20)
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Turns the item type into the rf flag: "rf" gives true, and "ir" or any
                        // other string gives false.
                        createCustomControllEntity(input.toString(),itemType.equals(ADD_RF_CONTROL));
                    }
                });
        return builder;
    }

    /**
     * Creates a new custom controller on parse.
     *
     * @param newControlBrand name of the brand of the new custom controller
     */
    private void createCustomControllEntity(String newControlBrand, boolean isRF) {
        // The overlay stays up across both saves and is taken down on every branch below.
        onLoadStart(getString(R.string.loading_creating_custom_control));

        // Type "Custom" and owner set to the current user match the filters in loadCustomControls,
        // so the new control appears on the next reload.
        final IRPeripheral addedPeripheral = ParseObject.create(IRPeripheral.class);
        addedPeripheral.setRf(isRF);
        addedPeripheral.setBrand(newControlBrand);
        addedPeripheral.setOwner(ParseUser.getCurrentUser());
        addedPeripheral.setType("Custom");
        addedPeripheral.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException error) {
                if (error == null) {

                    // The objectId exists only after the first save, so the code-set list is
                    // written in a second save. For example, id "abc" gives codeSets
                    // ["custom_abc"].
                    if(addedPeripheral.getObjectId() != null && !addedPeripheral.getObjectId().isEmpty()) {
                        JSONArray list = new JSONArray();
                        list.put("custom_" + addedPeripheral.getObjectId());
                        addedPeripheral.setCodeSets(list);
                        addedPeripheral.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException error) {
                                if(error == null){
                                    // The overlay is removed before the editor opens, so the
                                    // window is touchable again when this activity returns.
                                    onLoadEnd();
                                    startAddCommandsToControlActivity(addedPeripheral);
                                }else{
                                    error.printStackTrace();
                                    onLoadEnd();
                                }
                            }
                        });
                    } else {
                        // If the save succeeded but no id came back, loading ends without opening
                        // the editor.
                        onLoadEnd();
                    }
                } else {
                    error.printStackTrace();
                    onLoadEnd();
                }
            }
        });
    }

    private void startAddCommandsToControlActivity(IRPeripheral ircontrol) {
        Intent myIntent = new Intent(IRCustomActivity.this, EditCustomControlsActivity.class);
        // The Parse subclass is cast to Serializable to travel in the Intent; the editor's result
        // comes back through onActivityResult.
        myIntent.putExtra(EXTRA_IR_PERIPHERAL, (Serializable) ircontrol);
        startActivityForResult(myIntent, REQUEST_EDIT_CUSTOM);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        // Only a RESULT_OK from the editor triggers a reload; a cancel leaves the current lists as
        // they are.
        if (requestCode == REQUEST_EDIT_CUSTOM) {
            if (resultCode == RESULT_OK) {
                loadCustomControls();
            }
        }
    }

    /**
     * Loads all the custom controls present on Parse that belongs to the user.
     */
    public void loadCustomControls() {
        // Fetches only peripherals owned by the current user with type "Custom", the same values
        // createCustomControllEntity writes.
        ParseQuery<IRPeripheral> query = ParseQuery.getQuery(IRPeripheral.class);
        query.whereEqualTo("owner", ParseUser.getCurrentUser());
        query.whereEqualTo("type", "Custom");
        query.findInBackground(new FindCallback<IRPeripheral>() {
            @Override
            public void done(List<IRPeripheral> results, ParseException error) {
                if (error == null) {
                    onCustomControlsLoaded(results);
                } else if (error.getCode() == ParseException.CONNECTION_FAILED) {
                    onLoadControlsError();
                }

                // Runs on every outcome, so touch blocking never outlives the query.
                onLoadEnd();
            }
        });

        // The overlay is shown after the query has been dispatched; the callback's onLoadEnd comes
        // after it and hides it.
        onLoadStart(getString(R.string.loading_ir_controls_loading_text));
    }

    /**
     * Called when there's a problem trying to load user's custom controls.
     */
    public void onLoadControlsError() {
        Toast.makeText(this, getString(R.string.unable_to_lead_controls), Toast.LENGTH_SHORT).show();
    }

    public void onLoadStart(String loadingText) {
        // The touch block is set before the view check, so it applies even when the overlay views
        // are absent; onLoadEnd clears it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // this.loadingText is the TextView field, which the String parameter of the same name
        // shadows.
        if(this.loadingText == null){
            return;
        }

        // A null message keeps whatever text the overlay showed before.
        if(loadingText != null){
            this.loadingText.setText(loadingText);
        }
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onLoadEnd() {
        // Touches are restored first, so input returns even when the overlay views are missing.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if(this.loadingText == null){
            return;
        }

        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }
}
