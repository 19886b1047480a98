/*
 * Lets the user pick a device kind for setup. In infrared mode it lists the non-RF, non-custom
 * values of IrDeviceType. Otherwise it queries Parse for RF peripherals and lists them.
 * onCreateView inflates the layout, finds both lists, reads the isIr argument and then runs both
 * configure methods. Each configure method hides its own section when the mode is not its own, so
 * only one section stays visible. Clicks and loading state go to IrTypeFragmentListener, which the
 * host activity must implement because onAttach throws otherwise.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import dm.beyond.beyondapp.CustomListView;
import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.IrTypeAdapter;
import dm.beyond.beyondapp.custom.placeListview.CustomIRControlsAdapter;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.utils.IrDeviceType;

import java.util.ArrayList;
import java.util.List;

public class IrTypeFragment extends Fragment {

    private View rootView;
    private CustomListView mRfCustomList;
    private CustomListView mIrTypesList;
    private IrTypeAdapter mIrAdapter;
    private CustomIRControlsAdapter mRfAdapter;

    private IrTypeFragmentListener mListener;
    /**
     * Read from the isIr argument. It stays false when there are no arguments, which selects the
     * RF path.
     */
    private boolean isIr;
    private IrDeviceType mIrDeviceType;
    private List<IRPeripheral> rfPerihperals = new ArrayList<>();

    public IrTypeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
         rootView = inflater.inflate(R.layout.fragment_ir_type, container, false);
         bindLayout(rootView);
         // Must run before the two configure calls, since both of them branch on isIr.
         bindBundle();
         configureIrAdapter();
         configureRfAdapter();
         return rootView;
    }

    private void bindBundle() {
        if (getArguments() == null) return ;
        isIr = getArguments().getBoolean("isIr");
    }

    private void bindLayout(View rootView) {
        mIrTypesList = rootView.findViewById(R.id.ir_types_list);
        mRfCustomList = rootView.findViewById(R.id.rf_custom_controls_list);
    }

    /**
     * @description Show and configure IR Adapter if isIr is TRUE
     */
    private void configureIrAdapter() {
        // In RF mode the whole infrared section is hidden and no IR adapter is created.
        if(!isIr) {
            rootView.findViewById(R.id.infrared_view).setVisibility(View.GONE);
            return;
        }

        mIrAdapter = new IrTypeAdapter(getActivity());

        addIRTypes();

        mIrTypesList.setAdapter(mIrAdapter);
        mIrTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is kept in mIrDeviceType as well as passed to the host, so the
                // fragment remembers the last tapped type.
                mIrDeviceType = mIrAdapter.getItem(position);
                mListener.onIrTypeClicked(mIrDeviceType);
            }
        });
    }

    /**
     * @description Show and configure RF Adapter if isIr is FALSE
     */
    private void configureRfAdapter() {
        // In IR mode the RF section is hidden and no Parse query is sent.
        if(isIr) {
            rootView.findViewById(R.id.radiofreq_view).setVisibility(View.GONE);
            return;
        }

        loadCustomRfCommands();
    }

    private void addIRTypes() {
        for(IrDeviceType type: IrDeviceType.values()) {
            // Skips every type whose isRf() is true and also the custom value, so the IR list
            // holds only plain infrared kinds.
            if (!type.isRf() && !type.equals(IrDeviceType.custom)) {
                mIrAdapter.addItem(type);
            }
        }
    }

    private void addRfTypes() {
        for(IrDeviceType type: IrDeviceType.values()) {
            if(type.isRf()) {
                mIrAdapter.addItem(type);
            }
        }
    }

    private void addRFCustoms(List<IRPeripheral> rfItems){
        // Called from the query callback with its results. Each successful query builds a new
        // adapter that replaces the previous one on the list.
        mRfAdapter = new CustomIRControlsAdapter(getContext(), rfItems);

        mRfCustomList.setAdapter(mRfAdapter);
        mRfCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem result is cast back to IRPeripheral before it is handed to
                // the host.
                mListener.onRfCustomChoosed((IRPeripheral) mRfAdapter.getItem(position));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IrTypeFragmentListener) {
            mListener = (IrTypeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void loadCustomRfCommands(){
        // Fetches up to 2000 peripherals flagged rf. It leaves out those whose type is Custom and
        // those whose brand is in rfRestrictedBrand.
        ParseQuery query = ParseQuery.getQuery(IRPeripheral.class);
        query.setLimit(2000);
        query.whereEqualTo("rf", true);
        query.whereNotEqualTo("type", "Custom");

        List<String> rfRestrictedBrand = new ArrayList<>();
        rfRestrictedBrand.add("YR2116");
        query.whereNotContainedIn("brand", rfRestrictedBrand);

        // The host shows a loading state here, and the callback below ends it whether the query
        // succeeds or fails.
        mListener.onLoadingStarted("Carregando controles de radiofrequência");
        query.findInBackground(new FindCallback<IRPeripheral>() {
            public void done(List<IRPeripheral> items, ParseException e) {
                if (e == null) {
                    addRFCustoms(items);
                } else {
                    // The fragment may be detached by the time the background query returns, so
                    // the context and listener are checked before use.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Não foi possível carregar a lista de marcas disponíveis, por favor, verifique sua conexão.", Toast.LENGTH_LONG).show();
                    }
                    Log.d("Fabric", "Error: " + e.getMessage());
                }
                if (mListener != null) {
                    mListener.onLoadingFinished();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late callbacks, such as the Parse result, skip the listener call once
        // the host is gone.
        mListener = null;
    }

    public interface IrTypeFragmentListener {
        void onIrTypeClicked(IrDeviceType type);
        void onRfTypeClicked(IrDeviceType type);
        void onLoadingStarted(String message);
        void onLoadingFinished();
        void onRfCustomChoosed(IRPeripheral irPeripheral);
    }
}
