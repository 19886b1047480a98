/*
 * Binds one curtain peripheral row in IrPeripheralsAdapter. The title, icon and cell color come
 * from an IrCurtainPeripheralItem, and tapping the row shows or hides the curtain control panel.
 * Each of the three buttons vibrates briefly, then passes a curtain IR command string and the
 * peripheral to the item's IrChooseListener.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.macro.ChooseIrCommandActivity;
import dm.beyond.beyondapp.models.Peripheral;

public class CurtainViewHolder extends IrPeripheralsAdapter.ViewHolder {

    ImageView leftIcon;
    TextView title;
    TextView subtitle;
    View background;
    ImageButton stopButton;
    ImageButton closeButton;
    ImageButton openButton;
    View curtainView;
    View headerView;

    /**
     * Replaced from the item on every bind and read by the button handlers at click time. A
     * recycled holder therefore always reports to the listener of the row it currently shows.
     */
    ChooseIrCommandActivity.IrChooseListener mListener;

    public CurtainViewHolder(View view) {
        super(view);

        leftIcon = view.findViewById(R.id.iconLeft_listdetail);
        title = view.findViewById(R.id.title_listdetail);
        subtitle = view.findViewById(R.id.subtitle_listdetail);
        background = view.findViewById(R.id.peripheral_cell_view);
        stopButton = view.findViewById(R.id.pause_curtain_peripheral);
        openButton = view.findViewById(R.id.open_curtain_peripheral);
        closeButton = view.findViewById(R.id.close_curtain_peripheral);
        curtainView = view.findViewById(R.id.curtain);
        headerView = view.findViewById(R.id.peripheral_cell_view);
    }

    @Override
    void onBind(IrPeripheralsAdapter.Item abstractItem) {

        // The cast assumes the adapter binds only IrCurtainPeripheralItem to this holder; any
        // other item type throws ClassCastException.
        IrCurtainPeripheralItem item = (IrCurtainPeripheralItem) abstractItem;
        setDefaultValues(item);
        configureListeners(item);

        // Set anew on every bind. The panel's visibility is not reset here, so a recycled row
        // keeps the state the previous row left.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curtainView.getVisibility() == View.VISIBLE)
                    curtainView.setVisibility(View.GONE);
                else
                    curtainView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setDefaultValues(IrCurtainPeripheralItem item) {
        title.setText(item.getTitle());
        leftIcon.setImageResource(item.getLeftIcon());
        this.mListener = item.mListener;

        int cellColor = item.getColor();
        background.setBackgroundColor(cellColor);
    }

    private void configureListeners(IrCurtainPeripheralItem item) {
        // Captured as final so that the handlers created in this bind send commands for this row's
        // peripheral. The next bind replaces all three handlers.
        final Peripheral peripheral = item.peripheral;
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);

                // The command string comes from the peripheral for the requested state and is
                // passed on exactly as returned.
                String irCommand = peripheral.getCurtainCommandForState(Peripheral.CurtainState.PAUSE);
                mListener.onCurtainChoosed(irCommand, peripheral);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);

                String irCommand = peripheral.getCurtainCommandForState(Peripheral.CurtainState.CLOSE);
                mListener.onCurtainChoosed(irCommand, peripheral);
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);

                String irCommand = peripheral.getCurtainCommandForState(Peripheral.CurtainState.OPEN);
                mListener.onCurtainChoosed(irCommand, peripheral);
            }
        });
    }
}
