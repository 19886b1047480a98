/*
 * Builds its screen in onCreateView. It finds the views and wires the next button to the listener.
 * createDefault then reads the IRPeripheral from the arguments and picks the title, subtitle and
 * image by brand. The next button press is the only event sent to the listener.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRPeripheral;

/**
 * Shows setup instructions for an RF peripheral, chosen by its brand. The listener is set through
 * newInstance, and again from the host activity when the fragment is recreated.
 */
public class RfInstructionFragment extends Fragment {

    private ImageView image;
    private TextView title, subtitle, nextButton;

    private IRPeripheral irPeripheral;

    private final String TAG = "RfInstructionFragment";
    /**
     * Key under which callers put the serialized IRPeripheral in the arguments bundle.
     */
    public static final String IR_PERIPHERAL_EXTRA = "curtain-rf-ir-peripheral-extra";

    public interface RfInstructionListener {
        void onRfInstructionClicked();
    }

    // ------- Fragment -------
    public RfInstructionFragment() { }

    private RfInstructionListener mListener;

    /**
     * The listener set here lives only on this instance. A fragment rebuilt by the system through
     * the empty constructor gets a listener again only from onAttach.
     */
    public static RfInstructionFragment newInstance(RfInstructionListener listener) {
        RfInstructionFragment fragment = new RfInstructionFragment();
        fragment.setListener(listener);
        return fragment;
    }

    private void setListener(RfInstructionListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that implements the interface replaces the listener passed to newInstance.
        // Otherwise that listener stays.
        if (context instanceof RfInstructionListener) {
            mListener = (RfInstructionListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rf_instruction, container, false);
        bindLayout(root);
        bindListeners();
        // Runs after bindLayout, since configureViewValues writes into the views that bindLayout
        // found.
        createDefault();
        return root;
    }

    private void bindLayout(View root) {
        this.image = root.findViewById(R.id.image);
        this.title = root.findViewById(R.id.title);
        this.subtitle = root.findViewById(R.id.subtitle);
        this.nextButton = root.findViewById(R.id.next_button);
    }

    private void createDefault() {
        Bundle bundle = getArguments();
        // Without arguments or a peripheral there is nothing to show, so the screen closes itself
        // through the activity's back handling.
        if(bundle == null) {
            Log.d(TAG, "Invalid arguments");
            getActivity().onBackPressed();
            return;
        }
        irPeripheral = (IRPeripheral) bundle.getSerializable(RfInstructionFragment.IR_PERIPHERAL_EXTRA);
        if(irPeripheral == null) {
            Log.d(TAG, "Invalid arguments");
            getActivity().onBackPressed();
            return;
        }

        // Somfy gets the curtain image and no subtitle, while the other listed brands share the
        // guide image and subtitle. Any other brand leaves the views as inflated.
        switch (irPeripheral.getBrand()){
            case "Somfy":
                configureViewValues(R.string.choose_rf_title, 0, R.drawable.curtain_prog);
                break;
            case "Tube":
                configureViewValues(R.string.choose_rf_title, R.string.choose_rf_subtitle, R.drawable.icon_guide);
                break;
            case "Dooya":
                configureViewValues(R.string.choose_rf_title, R.string.choose_rf_subtitle, R.drawable.icon_guide);
                break;
            case "AC123-16":
                configureViewValues(R.string.choose_rf_title, R.string.choose_rf_subtitle, R.drawable.icon_guide);
                break;
            case "YR2116":
                configureViewValues(R.string.choose_rf_title, R.string.choose_rf_subtitle, R.drawable.icon_guide);
                break;
        }
    }

    private void configureViewValues(int titleValue, int subtitleValue, int imageSrc) {
        image.setImageResource(imageSrc);

        title.setText(titleValue);

        // A subtitle id of 0 collapses the view: height 0 plus INVISIBLE means it takes no space
        // but stays in the layout.
        if(subtitleValue == 0) {
            subtitle.setHeight(0);
            subtitle.setVisibility(View.INVISIBLE);
        } else {
            subtitle.setText(subtitleValue);
        }
    }

    private void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRfInstructionClicked();
            }
        });
    }

}
