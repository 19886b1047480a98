/*
 * Binds the add row of the scene list: the given string resource as title, the generic type colour
 * as background, the add icon, and the given listener for taps. As with the delete row, the row is
 * shown only while the shared edit-mode LiveData is true. Null values are ignored, and the
 * observer is tied to the row's context as LifecycleOwner.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;
import android.view.View;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.utils.Types;

public class SceneItemEdit extends SceneItem {

    private int resource;
    private View.OnClickListener listener;
    private LiveData<Boolean> editMode;
    /** The observer of the latest bind; each bind replaces the one before. */
    private Observer<Boolean> editModeObserver;

    /**
     * resource must be a string resource id, since onBind hands it to TextView.setText(int).
     */
    public SceneItemEdit(int resource, View.OnClickListener listener, LiveData<Boolean> editMode) {
        this.resource = resource;
        this.listener = listener;
        this.editMode = editMode;
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder holder) {

        // The context must implement LifecycleOwner or this cast throws ClassCastException.
        LifecycleOwner context = ((LifecycleOwner) holder.itemView.getContext());

        holder.title.setText(resource);

        // The background is always the GENERIC colour; the room type plays no part here.
        int background = Types.GENERIC.getColor();

        holder.itemView.setBackgroundColor(background);
        holder.itemView.setOnClickListener(listener);

        holder.leftIcon.setImageResource(R.drawable.add_new);

        // Each bind replaces the observer of the bind before.
        if (editModeObserver != null) editMode.removeObserver(editModeObserver);
        editModeObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean value) {

                if(value == null) return;

                holder.itemView.setVisibility(value ? View.VISIBLE : View.GONE);

            }
        };
        editMode.observe(context, editModeObserver);
    }
}
