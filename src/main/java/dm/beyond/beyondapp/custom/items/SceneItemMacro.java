/*
 * Binds a macro row with a fixed icon and the macro's name. From the first bind on, it observes
 * the shared edit-mode LiveData and calls sendMacro(false) on the macro whenever that value is
 * true. Later binds only refresh the icon and title. The row's context must implement
 * LifecycleOwner.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Macro;

public class SceneItemMacro extends SceneItem {

    private Macro macro;
    private LiveData<Boolean> editMode;
    /** Observes edit mode from the first bind on; later binds add no other. */
    private Observer<Boolean> editModeObserver;

    public SceneItemMacro(Macro macro, LiveData<Boolean> editMode) {
        this.macro = macro;
        type = TYPE_MACRO;
        this.editMode = editMode;
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder holder) {
        holder.leftIcon.setImageResource(R.drawable.peripheral_icon_cabletv);
        holder.title.setText(macro.getName());

        LifecycleOwner context = ((LifecycleOwner) holder.itemView.getContext());

        // An existing observer is kept rather than replaced, so it stays tied to the lifecycle
        // owner of the first bind.
        if (editModeObserver != null) return;
        editModeObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean value) {

                // Each time edit mode becomes true, sendMacro(false) runs once.
                if(value == null) return;

                if(value) {
                    macro.sendMacro(false);
                }

            }
        };
        // LiveData passes its current value to a new observer, so if edit mode is already true at
        // the first bind, sendMacro runs right away.
        editMode.observe(context, editModeObserver);

    }
}
