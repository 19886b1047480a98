/*
 * Plays view animations defined as resources, with one public method per animation resource. Each
 * method goes through startAnimation, which loads the resource, replaces any animation already
 * running on the view and starts the new one. When the helper is built with a listener, it calls
 * that listener as each animation ends, so the same listener hears the end of every animation this
 * helper starts.
 */
package dm.beyond.beyondapp.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import dm.beyond.beyondapp.R;

// Help to animate by name
public class AnimationHelper {
    /**
     * True only when the listener constructor was used; it decides whether startAnimation attaches
     * an end callback.
     */
    boolean hasListener = false;
    AnimationListener animationListener = null;

    public interface AnimationListener {
        void animationFinished();
    }

    public AnimationHelper(){}
    public AnimationHelper(AnimationListener listener){hasListener = true; animationListener = listener;}

    public void slideFromRight(Context context, View view) {
        startAnimation(context, view, R.anim.slide_from_right);
    }

    public void fadeIn(Context context, View view) {
        startAnimation(context, view, R.anim.fade_in);
    }

    public void fadeOut(Context context, View view) {
        startAnimation(context, view, R.anim.fade_out);
    }

    public void fadeInSlow(Context context, View view) {
        startAnimation(context, view, R.anim.fade_in_slow);
    }

    public void fadeOutSlow(Context context, View view) {
        startAnimation(context, view, R.anim.fade_out_slow);
    }

    public void transitionIn(Context context, View view) {
        startAnimation(context, view, R.anim.transition_in);
    }

    public void transitionOut(Context context, View view) {
        startAnimation(context, view, R.anim.transition_out);
    }

    public void zoomIn25(Context context, View view) {
        startAnimation(context, view, R.anim.zoom_in_25);
    }

    public void zoomOut25(Context context, View view) {
        startAnimation(context, view, R.anim.zoom_out_25);
    }

    public void zoomOut15(Context context, View view) {
        startAnimation(context, view, R.anim.zoom_out_15);
    }

    public void zoomIn15(Context context, View view) {
        startAnimation(context, view, R.anim.zoom_in_15);
    }

    private void startAnimation(Context context, View view, int animationId) {
        Animation anim = AnimationUtils.loadAnimation(context, animationId);
        // Clearing first stops any animation running on this view, so the new one starts from its
        // own beginning instead of competing with it.
        view.clearAnimation();
        view.startAnimation(anim);

        // The listener is attached after startAnimation; it still reports the end because the view
        // only begins running the animation on a later drawn frame.
        if (hasListener)
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationListener.animationFinished();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
    }
}
