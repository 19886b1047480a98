/*
 * Plays a looping instruction video from a raw resource on a SurfaceView, with a header and a next
 * button. The button press goes to the host through RegisterWifiInstructionFragmentListener.
 * onCreateView finds the views, wires the button, then calls configure. configure starts the
 * MediaPlayer and waits for the first layout pass to size the surface. The player is bound to the
 * surface once the surface exists.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.io.IOException;

public class RegisterWifiInstructionFragment extends Fragment {

    public interface RegisterWifiInstructionFragmentListener {
        void onInstructionNextButtonPressed();
    }

    private SurfaceView surfaceView;
    private TextView header;
    private Button nextButton;

    private MediaPlayer mediaPlayer;
    private RegisterWifiInstructionFragmentListener listener;

    public RegisterWifiInstructionFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_register_wifi_instruction, container,false);

        surfaceView = rootView.findViewById(R.id.surface_view);
        header = rootView.findViewById(R.id.register_wifi_instruction_text);
        nextButton = rootView.findViewById(R.id.register_wifi_instruction_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInstructionNextButtonPressed();
            }
        });

        configure();

        return rootView;
    }

    /**
     * The player gets its display in surfaceCreated, because the holder has no usable surface
     * before that callback.
     */
    private SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    private void configure(){
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the resize runs a single time, after the first layout gives
                // the view a real height.
                surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                configureMediaView();
            }
        });

        Activity activity = getActivity();
        // Without an activity there is no package name for the resource URI, so no player is
        // created. The layout listener above is still registered.
        if(activity == null){
            Log.d("RegisterWifi", "Error, activity not binded to fragment");
            return;
        }

        // An android.resource URI lets MediaPlayer read the bundled raw video through
        // setDataSource.
        Uri uri  = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.curtain_control_6);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(activity.getApplicationContext(), uri);
            surfaceView.getHolder().addCallback(holderCallback);
            mediaPlayer.setLooping(true);
            // prepare is synchronous, so start can follow right away. An IOException skips the
            // start and leaves the player unprepared.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void configureMediaView(){
        int height = surfaceView.getHeight();
        Log.d("Frame", "Frame layout: " + surfaceView.getWidth() + "/" + height);
        // Width comes from the measured height at a 1:1.75 ratio. For a height of 700 px this
        // gives 400 px.
        int width = (int)(height / 1.75);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, height);

        // The new params replace the inflated ones. They centre the surface horizontally and tie
        // its top to the bottom of nextButton and its bottom to the top of header.
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToBottom = nextButton.getId();
        params.bottomToTop = header.getId();

        surfaceView.setLayoutParams(params);
    }


    /**
     * The player made in configure belongs to this view and is released with it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Any other context makes attach fail with a
        // RuntimeException.
        if (context instanceof RegisterWifiInstructionFragmentListener) {
            this.listener = (RegisterWifiInstructionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }
}
