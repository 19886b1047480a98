/*
 * Lists IR or RF peripheral brands of one device type, read from Parse. The complete list is
 * loaded once after the first activity creation, and each text change runs a prefix search on the
 * brand field. Both paths fill the adapter through the same callback logic, guarded by mLastQuery
 * so only the latest reply is shown. The host activity must implement the listener interface,
 * which hears loading start and finish and the chosen peripheral.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.IrBrandAdapter;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.utils.IrDeviceType;

import java.util.List;

public class ChooseIrBrandFragment extends Fragment {
  private static final String IR_DEVICE_TYPE = "irDeviceType";
  private static final String TAG = "ChooseIrBrandFragment";

  /**
   * Read back from the arguments in onCreate; both query builders dereference it, so the fragment
   * relies on being created through newInstance.
   */
  private IrDeviceType mIrDeviceType;
  /**
   * Set true in onCreate, so the complete list is fetched once per onCreate, not on every view
   * creation.
   */
  private boolean isFirstTime;

  private ChooseIrBrandFragmentListener mListener;
  private ListView mBrandList;
  private IrBrandAdapter mBrandAdapter;
  private TextWatcher mTextWatcher;
  /**
   * The query whose reply the list shows; replies to earlier queries are dropped.
   */
  private ParseQuery<IRPeripheral> mLastQuery;

  public ChooseIrBrandFragment() {
    // Required empty public constructor
  }

  public static ChooseIrBrandFragment newInstance(IrDeviceType type) {
    ChooseIrBrandFragment fragment = new ChooseIrBrandFragment();
    Bundle args = new Bundle();
    // Stored as a Serializable under IR_DEVICE_TYPE, the key onCreate reads it back with.
    args.putSerializable(IR_DEVICE_TYPE, type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    isFirstTime = true;

    if (getArguments() != null) {
      mIrDeviceType = (IrDeviceType) getArguments().get(IR_DEVICE_TYPE);
    }

    // The watcher is built in onCreate so it already exists when onCreateView attaches it to the
    // search field.
    setTextWatcher();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_choose_ir_brand, container, false);
    final EditText editText = view.findViewById(R.id.choose_ir_brand_search_text);
    editText.addTextChangedListener(mTextWatcher);

    mBrandList = view.findViewById(R.id.choose_ir_brand_list);
    // A new adapter is created with each view, and the query callbacks fill whichever adapter is
    // current.
    mBrandAdapter = new IrBrandAdapter(getActivity());
    mBrandList.setAdapter(mBrandAdapter);

    mBrandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the adapter, which holds the peripherals in the order the last
        // accepted query returned them.
        mListener.onBrandSelected((IRPeripheral) mBrandAdapter.getItem(i));
      }
    });

    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (isFirstTime) {
      showCompleteList();
      isFirstTime = false;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // A host that does not implement the listener makes attach throw immediately, not later at a
    // callback.
    if (context instanceof ChooseIrBrandFragmentListener) {
      mListener = (ChooseIrBrandFragmentListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared on detach; the query callbacks and the watcher check for null before reporting.
    mListener = null;
  }

  public interface ChooseIrBrandFragmentListener {
    void onBrandSelected(IRPeripheral peripheral);

    void onLoadingStarted(String message);

    void onLoadingFinished();
  }

  private void setTextWatcher() {
    mTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Each keystroke starts its own background query; only the reply to the latest one fills
        // the list and ends the loading.
        if (mListener != null) {
          mListener.onLoadingStarted("");
        }

        // The search text is uppercased before the prefix match, so typing "sa" queries brands
        // starting with "SA".
        String searchString = charSequence.toString().toUpperCase();
        ParseQuery<IRPeripheral> query = ParseQuery.getQuery(IRPeripheral.class);
        query.whereStartsWith("brand", searchString);

        // Each query returns at most 2000 peripherals.
        query.setLimit(2000);
        // The rf filter is added only for RF types, unlike showCompleteList, which adds it only
        // for the Custom type.
        if (mIrDeviceType.isRf()) query.whereEqualTo("rf", mIrDeviceType.isRf());
        query.whereEqualTo("type", mIrDeviceType.deviceName());
        // Custom peripherals are limited to those owned by the current user; the check here
        // ignores case.
        if (mIrDeviceType.deviceName().equalsIgnoreCase("Custom")) {
          query.whereEqualTo("owner", ParseUser.getCurrentUser());
        }
        query.addAscendingOrder("brand");
        // Recorded before the request starts, so the callback can tell whether a newer query has
        // replaced it.
        mLastQuery = query;
        query.findInBackground(new FindCallback<IRPeripheral>() {
          @Override
          public void done(List<IRPeripheral> objects, ParseException e) {
            // For example, typing "S" then "SA": if the reply for "S" arrives after "SA" has
            // started, it is dropped and neither changes the list nor ends loading.
            if (query != mLastQuery) {
              return;
            }
            if (e == null) {
              // Clearing first makes each accepted reply replace the list rather than add to it.
              mBrandAdapter.clear();
              for (IRPeripheral peripheral : objects) {
                mBrandAdapter.addItem(peripheral);
              }
            } else {
              Log.e(TAG, "Search failed.");
              String errorString = "Não foi possível carregar a lista de marcas disponíveis, " +
                  "por favor, verifique sua conexão.";
              // getContext is null once the fragment is detached, and the toast is then skipped.
              if (getContext() != null) {
                Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
              }
              Log.d(TAG, "Error: " + e.getMessage());
            }

            if (mListener != null) {
              mListener.onLoadingFinished();
            }
          }
        });
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
  }

  /**
   * Loads every brand of the type with no brand filter; rf and owner filters apply only when the
   * device name is exactly "Custom".
   */
  private void showCompleteList() {
    if (mListener != null) {
      mListener.onLoadingStarted("");
    }

    ParseQuery<IRPeripheral> query = ParseQuery.getQuery(IRPeripheral.class);
    query.setLimit(2000);
    query.whereEqualTo("type", mIrDeviceType.deviceName());
    if (mIrDeviceType.deviceName().equals("Custom")) {
      query.whereEqualTo("rf", mIrDeviceType.isRf());
      query.whereEqualTo("owner", ParseUser.getCurrentUser());
    }
    query.addAscendingOrder("brand");
    // Shares mLastQuery with the watcher, so a keystroke before this reply arrives makes the
    // complete list be dropped.
    mLastQuery = query;
    query.findInBackground(new FindCallback<IRPeripheral>() {
      @Override
      public void done(List<IRPeripheral> objects, ParseException e) {
        if (query != mLastQuery) {
          return;
        }
        if (e == null) {
          mBrandAdapter.clear();
          for (IRPeripheral peripheral : objects) {
            mBrandAdapter.addItem(peripheral);
          }
        } else {
          Log.e(TAG, "Search failed.");
          String errorString = "Não foi possível carregar a lista de marcas disponíveis, " +
              "por favor, verifique sua conexão.";
          if (getContext() != null) {
            Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
          }
          Log.d(TAG, "Error: " + e.getMessage());
        }

        if (mListener != null) {
          mListener.onLoadingFinished();
        }
      }
    });
  }
}
