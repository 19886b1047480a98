/*
 * Binds the delete row of the scene list. It sets the delete label, paints the row black, sends
 * taps to the given click listener and hides both icons and the normal title and subtitle. The row
 * is visible only while the shared edit-mode LiveData holds true. That value is followed through
 * an observer tied to the lifecycle of the row's context.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;
import android.view.View;

import dm.beyond.beyondapp.R;

public class SceneItemDelete extends SceneItem {

    private View.OnClickListener callback;
    private LiveData<Boolean> editMode;
    /** The observer of the latest bind; each bind replaces the one before. */
    private Observer<Boolean> editModeObserver;

    /**
     * The edit-mode LiveData is shared with the other scene rows; this item only observes it.
     */
    public SceneItemDelete(View.OnClickListener callback, LiveData<Boolean> editMode) {
        type = TYPE_DELETE;
        this.callback = callback;
        this.editMode = editMode;
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder holder) {
        SceneDeleteViewHolder deleteViewHolder = ((SceneDeleteViewHolder) holder);

        deleteViewHolder.deleteTitle.setText(R.string.delete_scene);
        deleteViewHolder.deleteTitle.setVisibility(View.VISIBLE);

        deleteViewHolder.itemView.setBackgroundResource(R.color.blackBackground);
        deleteViewHolder.itemView.setOnClickListener(callback);

        deleteViewHolder.leftIcon.setVisibility(View.GONE);
        deleteViewHolder.rightIcon.setVisibility(View.GONE);
        deleteViewHolder.title.setVisibility(View.GONE);
        deleteViewHolder.subtitle.setVisibility(View.GONE);

        // Dropping the previous observer first keeps one observer per item. Without it, each
        // rebind would add one more callback toggling visibility.
        if (editModeObserver != null) editMode.removeObserver(editModeObserver);
        editModeObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean value) {

                // A null value leaves the row's visibility unchanged.
                if(value == null) return;

                holder.itemView.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        };
        // The cast requires the row's context to implement LifecycleOwner; any other context
        // throws ClassCastException here.
        editMode.observe((LifecycleOwner) holder.itemView.getContext(), editModeObserver);

    }
}
