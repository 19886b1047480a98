/*
 * Wraps a Peripheral as a custom row for IrPeripheralsAdapter. The CUSTOM type set here makes the
 * adapter inflate the custom item layout, and that type is the only difference from the curtain
 * item.
 */
package dm.beyond.beyondapp.custom;

import android.support.v7.app.AppCompatActivity;

import dm.beyond.beyondapp.fragments.macro.ChooseIrCommandActivity;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

public class IrPeripheralItem extends IrPeripheralsAdapter.Item{

    protected Peripheral peripheral;
    public AppCompatActivity activity;
    public ChooseIrCommandActivity.IrChooseListener mListener;

    public IrPeripheralItem(Peripheral peripheral,
                            AppCompatActivity activity,
                            ChooseIrCommandActivity.IrChooseListener listener) {
        this.peripheral = peripheral;
        this.type = CUSTOM;
        this.activity = activity;
        this.mListener = listener;
    }

    public String getTitle() {
        return peripheral.getName();
    }

    /**
     * Resolves the icon from the peripheral's icon type through Helper, using the activity for
     * resources, so it needs a non-null activity.
     */
    public int getLeftIcon() {
        String iconType = peripheral.getIconType();
        return Helper.getPeripheralsLeftIconResourceId(activity.getResources(), iconType, activity);
    }

    /**
     * Same room-type lookup as the curtain item: a type name with no matching Types constant makes
     * valueOf throw.
     */
    public int getColor() {
        String peripheralType = peripheral.getRoom().getType();
        return Types.valueOf(peripheralType.toUpperCase()).getColor();
    }
}
