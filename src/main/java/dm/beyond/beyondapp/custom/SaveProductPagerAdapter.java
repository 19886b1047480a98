/*
 * Supplies the pages of a swipeable pager, one page per inner list of grid items, each page being
 * a ChooseRoomFragment. getItem builds each fragment on demand and passes it the page's items and
 * a create flag. It then adds either the socket and product devices or the peripheral to the
 * fragment's arguments, depending on which constructor made the adapter. Each page request also
 * asks the hosting activity to show its action bar.
 */
package dm.beyond.beyondapp.custom;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import dm.beyond.beyondapp.activities.configuration.SaveProductActivity;
import dm.beyond.beyondapp.fragments.configurations.ChooseRoomFragment;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.Peripheral;

import java.util.ArrayList;
import java.util.List;

public class SaveProductPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Set only by the constructors, to "Device" or "Peripheral"; getItem branches on it to decide
     * which parcelables to pass.
     */
    private String mSaveType;
    private List<ArrayList<GridViewItem>> listOfItems;
    private Activity activity;
    private Device socket;
    private Device product;
    private Peripheral peripheral;
    /**
     * Rewritten on every getItem call, so it holds only the flag of the page built last.
     */
    private boolean isCreateOperation;
    private static final String TAG = "SaveProductPagerAdapter";

    /**
     * Constructor used for devices
     */
    public SaveProductPagerAdapter(FragmentManager fm, List<ArrayList<GridViewItem>> listOfItems,
                                   Activity activity, Device socket, Device product) {
        super(fm);
        this.listOfItems = listOfItems;
        this.activity = activity;
        this.socket = socket;
        this.product = product;
        this.mSaveType = "Device";
    }

    /**
     * Constructor used for peripherals
     */
    public SaveProductPagerAdapter(FragmentManager fm, List<ArrayList<GridViewItem>> listOfItems,
                                   Activity activity, Peripheral peripheral) {
        super(fm);
        this.listOfItems = listOfItems;
        this.activity = activity;
        this.peripheral = peripheral;
        this.mSaveType = "Peripheral";
    }

    @Override
    public Fragment getItem(int position) {

        // Page 0 opens in non-create mode and every later page opens in create mode; for example,
        // position 2 passes true.
        if(position == 0 ) {
            this.isCreateOperation = false;
        } else {
            this.isCreateOperation = true;
        }

        ((SaveProductActivity)this.activity).showActionBar();

        Fragment frag = ChooseRoomFragment.newInstance(listOfItems.get(position), this.isCreateOperation,
                this.mSaveType);
        Bundle args = frag.getArguments();

        if(mSaveType.equals("Device")) {
            args.putString("SAVE_TYPE","device");
            args.putParcelable("socket_buic", socket);
            args.putParcelable("product_buic", product);
        } else if(mSaveType.equals("Peripheral")) {
            args.putString("SAVE_TYPE","peripheral");
            args.putParcelable("PERIPHERAL", this.peripheral);
        } else {
            Log.e(TAG, "Error retrieving the type of the save operation.");
            frag = null;
        }

        return frag;
    }

    @Override
    public int getCount() {
        return listOfItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 1);
    }
}
