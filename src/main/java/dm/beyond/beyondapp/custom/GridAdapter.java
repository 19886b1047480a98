/*
 * RecyclerView adapter for scene tiles. Each tile shows a colored background, a name and an off
 * header image, with an on header layered above it. Tapping the on header vibrates, shows the on
 * image while the transition_out animation plays, and applies the item's scene. Long-pressing
 * passes the scene's object id to the item's listener. Each ViewHolder owns a main-thread Handler
 * that clears the on image 2.5 seconds after the animation starts.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {

    private List<GridViewItemScene> items;

    public GridAdapter(List<GridViewItemScene> items) {
        // A null list becomes an empty one, so getItemCount returns 0.
        this.items = items != null ? items : new ArrayList<GridViewItemScene>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_animated_gridview_item_, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GridViewItemScene item = items.get(position);
        holder.onBind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        Handler handler;
        private ImageView picture;
        private TextView name;
        private ImageView headerOff;
        private ImageView headerOn;

        /**
         * Resets the on header to transparent. It is posted on the main-looper handler, so it runs
         * on the UI thread.
         */
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                headerOn.setImageResource(R.color.transparent);
            }
        };

        private GridViewItemScene item;

        public ViewHolder(@NonNull View view) {
            super(view);
            picture = view.findViewById(R.id.imageBgGridClean);
            name = view.findViewById(R.id.textGrid);
            headerOff = view.findViewById(R.id.imageButtonGridOff);
            headerOn = view.findViewById(R.id.imageButtonGridOn);
            handler = new Handler(view.getContext().getMainLooper());
        }

        private void onBind(final GridViewItemScene item) {
            this.item = item;
            picture.setBackgroundColor(item.getBackground());
            name.setText(item.getName());
            name.setVisibility(View.VISIBLE);
            headerOff.setImageResource(item.getHeaderOff());
            // Each bind starts with the on header transparent, so a recycled holder never shows
            // the on image left over from an earlier tile.
            headerOn.setImageResource(R.color.transparent);

            headerOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null)
                        vibrator.vibrate(25);

                    Log.d("GridAdapter", "off item clicked");

                    animate(headerOn);

                    // The scene is applied right after the animation starts; it does not wait for
                    // the animation or for the 2.5 s reset.
                    item.getScene().apply(v.getContext());
                }
            });

            headerOn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    item.getListener().onLongClicked(item.getScene().getObjectId());
                    // Consumed, so no click follows the long press.
                    return true;
                }
            });
        }

        private void animate(View view) {
            // The on image is shown before the animation starts, so the transition runs over it.
            headerOn.setImageResource(item.getHeaderOn());

            Animation animationOut = AnimationUtils.loadAnimation(view.getContext(),
                    R.anim.transition_out);

            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Log.d("GridAdapter", "onAnimationStart");
                    // Removing any pending reset first restarts the 2.5 s timer. A tap at 0 s and
                    // another at 2 s clear the on image at 4.5 s, not at 2.5 s.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 2500);

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.d("GridAdapter", "onAnimationEnd");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            headerOn.startAnimation(animationOut);
        }
    }

    /**
     * Callback that item.getListener() returns; it receives the object id of a long-pressed scene.
     */
    public interface SceneFragmentListener {
        void onLongClicked(final String sceneId);
    }
}
