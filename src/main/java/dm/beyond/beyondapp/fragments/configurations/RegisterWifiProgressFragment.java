/*
 * Shows a progress screen whose image the host sets after creation, loading it into the inflated
 * view with Glide.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import dm.beyond.beyondapp.R;

public class RegisterWifiProgressFragment extends Fragment {

    private View rootView;

    public RegisterWifiProgressFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
         rootView = inflater.inflate(R.layout.fragment_register_wifi_progress, container, false);
         return rootView;
    }

    /**
     * onCreateView must have run first, because rootView is only assigned there. The resource id
     * is then loaded into the image view with Glide.
     */
    public void setProgressImage(int resId) {
        ImageView imageView = rootView.findViewById(R.id.register_wifi_progress_image);
        Glide.with(this).load(resId).into(imageView);
    }
}
