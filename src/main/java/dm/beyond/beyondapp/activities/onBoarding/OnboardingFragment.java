/*
 * Shows one onboarding page with a title, a subtitle and either a looping video fitted inside a
 * phone-frame image or a still image. newInstance must hand over the OnboardingItem before the
 * fragment is attached; onCreateView binds the views and onViewCreated fills them. For video
 * resources, the frame is resized after the first layout pass and the video surface is fitted
 * inside it. The item's active LiveData restarts playback and shows or hides the surface whenever
 * its value changes. The MediaPlayer is stopped and released when the view is destroyed.
 */
package dm.beyond.beyondapp.activities.onBoarding;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.io.IOException;

public class OnboardingFragment extends Fragment {
    private static final String TAG = "OnboardingFragment";

    /**
     * Set only through setItem; when a fragment is created without it, item is null and
     * setDefaultValues finishes the host activity.
     */
    OnboardingItem item;
    /**
     * Holds the item's raw resource id, copied in setDefaultValues and read by onVideoRestart to
     * rebuild the playback URI.
     */
    int videoUrl;

    SurfaceView surfaceView;
    MediaPlayer mediaPlayer;
    ImageView imageView;
    ImageView frame;
    ImageView imageCutter;

    TextView title;
    TextView subtitle;

    public static OnboardingFragment newInstance(OnboardingItem onboardingItem) {

        OnboardingFragment fragment = new OnboardingFragment();
        fragment.setItem(onboardingItem);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.onboarding_layout, container, false);

        bindLayout(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDefaultValues();
    }

    public void setItem(OnboardingItem item) {
        this.item = item;
    }

    private void bindLayout(View rootView) {
        title = rootView.findViewById(R.id.title);
        subtitle = rootView.findViewById(R.id.subtitle);
        surfaceView = rootView.findViewById(R.id.surface_view);
        imageView = rootView.findViewById(R.id.image);
        frame = rootView.findViewById(R.id.phone);
        imageCutter = rootView.findViewById(R.id.image_cutter);
    }

    private void setDefaultValues() {
        if (item == null) {
            Log.d(TAG, "No item informed");
            getActivity().finish();
            return;
        }

        this.videoUrl = item.videoResource;
        title.setText(item.titleResource);
        subtitle.setText(item.subtitleResource);

        String entryName = getResources().getResourceEntryName(item.videoResource);

        // Resources named "video..." are played, anything else is shown as an image
        if (entryName.startsWith("video")) {
            configureMediaPlayer(item.videoResource);

            // The observer is tied to this fragment's lifecycle. LiveData delivers an already set
            // value once the fragment starts, so an item already marked active restarts its video
            // at once.
            item.getActive().observe(this, videoActiveObserver);

        } else {
            // Still images hide the phone frame too; only video pages show it.
            frame.setVisibility(View.INVISIBLE);

            configureImageView(item.videoResource);
        }
    }

    private void configureImageView(int resource) {
        imageView.setVisibility(View.VISIBLE);

        surfaceView.setVisibility(View.INVISIBLE);
        imageCutter.setVisibility(View.INVISIBLE);

        imageView.setImageResource(resource);
    }

    /**
     * Fits the surface inside the frame with side margins of 5% of the width and top and bottom
     * margins of 9% of the height. For example, a 400x800 frame gives margins of 20 and 72 and a
     * 360x656 surface.
     */
    private void configureMediaView(int phoneWidth) {
        int layHeight = frame.getHeight();

        Log.d(TAG, "Frame layout: " + phoneWidth + "/" + layHeight);

        ConstraintLayout.LayoutParams lp;

        double xMargin = phoneWidth * 0.05;
        double yMargin = layHeight * 0.09;
        double widthAdjust =  phoneWidth - (2 * xMargin);
        double heightAdjust = layHeight - yMargin - yMargin;

        // Constraining all four sides to the frame centres the surface over it before the margins
        // are applied.
        lp= new ConstraintLayout.LayoutParams((int) widthAdjust, (int) heightAdjust);
        lp.topToTop = frame.getId();
        lp.bottomToBottom = frame.getId();
        lp.leftToLeft = frame.getId();
        lp.rightToRight = frame.getId();

        lp.topMargin = (int) yMargin;
        lp.bottomMargin = (int) yMargin;
        lp.leftMargin = (int) xMargin;
        lp.rightMargin = (int) xMargin;


        surfaceView.setLayoutParams(lp);
    }

    /**
     * Forces the frame into a box half as wide as it is tall, at its current height, centred
     * horizontally and placed between the parent top and the title. For example, a height of 800
     * gives a width of 400. The width is returned because the new params may not be laid out yet
     * when configureMediaView runs.
     */
    private int updatePhoneView() {
        int phoneHeight = frame.getHeight();
        int phoneWidth = phoneHeight / 2;

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(phoneWidth, phoneHeight);
        lp.topToTop = ConstraintSet.PARENT_ID;
        lp.bottomToTop = title.getId();
        lp.leftToLeft = ConstraintSet.PARENT_ID;
        lp.rightToRight = ConstraintSet.PARENT_ID;

        frame.setLayoutParams(lp);

        return phoneWidth;
    }

    private void configureMediaPlayer(int videoResource) {
        // The sizes depend on the frame's measured height, which is zero before layout. The work
        // therefore waits for the first global layout and then unregisters, so the layout changes
        // it causes do not run it again.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int phoneWidth = updatePhoneView();
                configureMediaView(phoneWidth);
            }
        });

        Activity activity = getActivity();

        if (activity == null) {
            Log.d(TAG, "Error, activity not binded to fragment");

            return;
        }

        // Addresses the raw resource by its numeric id inside this package's android.resource URI.
        Uri mediaPlayerUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + videoResource);

        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(activity.getApplicationContext(), mediaPlayerUri);
            // The player has no display yet. holderCallback attaches it once the surface exists,
            // and playback may already be running before that.
            surfaceView.getHolder().addCallback(holderCallback);
            mediaPlayer.setLooping(true);
            // prepare is synchronous and throws IOException for an unreadable source; the failure
            // is only printed, leaving a player that never started.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True between surfaceCreated and surfaceDestroyed, so a restart knows the surface is there.
     */
    boolean surfaceCreated;

    /**
     * surfaceCreated binds whichever mediaPlayer instance is current at that moment to the
     * surface. The field of the same name follows the surface's creation and destruction.
     */
    private SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceCreated = true;
            mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceCreated = false;
        }
    };

    /**
     * Releases the current player, then builds a new one for the same resource, stores it in
     * mediaPlayer and starts it from the beginning, adding the holder callback again. A surface
     * that already exists gets the new player at once, as surfaceCreated does not fire again.
     */
    private void onVideoRestart() {
        mediaPlayer.release();

        Uri mediaPlayerUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + videoUrl);

        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(getActivity().getApplicationContext(), mediaPlayerUri);
            surfaceView.getHolder().addCallback(holderCallback);
            if (surfaceCreated) {
                mediaPlayer.setDisplay(surfaceView.getHolder());
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any change, even to null, restarts the video when a player exists. Only a non-null value
     * then sets the surface visibility: true shows it and false hides it.
     */
    private Observer<Boolean> videoActiveObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean active) {

            if (mediaPlayer != null) {
                onVideoRestart();
            }

            if (active == null) {
                return;
            }

            int visibility;

            if (active) {
                visibility = View.VISIBLE;

            } else  {
                visibility = View.INVISIBLE;
            }

            Log.d(TAG, "Video change visibility: " + active);

            surfaceView.setVisibility(visibility);
        }
    };

    /**
     * Returns early when no player was made, as on still-image pages; otherwise stops and releases
     * the current player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
        mediaPlayer.release();
    }
}
