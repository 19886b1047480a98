/*
 * Binds a plain peripheral row: the device name, its room name, a background colour picked from
 * the room type and an icon from the peripheral's icon type. It observes no edit mode and sets no
 * listeners.
 */
package dm.beyond.beyondapp.custom.items;

import android.content.Context;

import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

public class SceneItemPeripheral extends SceneItem {

    Peripheral peripheral;

    public SceneItemPeripheral(Peripheral peripheral) {
        type = TYPE_PERIPHERAL;
        this.peripheral = peripheral;
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder holder) {
        // The peripheral must have a room; getRoom() is dereferenced without a check.
        String roomName = peripheral.getRoom().getName();

        holder.title.setText(peripheral.getName());
        holder.subtitle.setText(roomName);
        holder.itemView.setBackgroundColor(getBackgroundColor());

        int res = getImageResource(holder.itemView.getContext());
        holder.leftIcon.setImageResource(res);
    }

    /**
     * Upper-cases the room type to match a Types constant; unmatched names fall back to GENERIC,
     * and a null type throws from toUpperCase.
     */
    private int getBackgroundColor(){

        String roomType = peripheral.getRoom().getType();

        Types type;

        try {
            type = Types.valueOf(roomType.toUpperCase());
        } catch (IllegalArgumentException e) {
            type = Types.GENERIC;
        }

        return type.getColor();

    }

    private int getImageResource(Context context){

        return Helper.getPeripheralsLeftIconResourceId(
                context.getResources(),
                peripheral.getIconType(),
                context
        );
    }
}
