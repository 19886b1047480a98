/*
 * Shows a setup instruction screen whose texts, image and optional installation-guide link depend
 * on the configuration type in the arguments, and reports the Next press back with that type.
 * onCreate reads the type, onCreateView maps it to a set of resource ids, and populateFragment
 * fills the views from them. The listener can be set through setInstructionFragmentListener or
 * taken from the host activity in onAttach, and onDetach clears it.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dm.beyond.beyondapp.R;

public class InstructionFragment extends Fragment{

    InstructionFragmentListener mInstructionFragmentListener;
    /**
     * Read from the "CONFIGURATION_TYPE" argument in onCreate; it selects the screen content and
     * is also sent back to the listener unchanged.
     */
    private String mConfigurationType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments that carry the configuration type.
        mConfigurationType = getArguments().getString("CONFIGURATION_TYPE");
    }

    /**
     * Lets a host other than the activity listen; onAttach replaces this value only if the
     * activity implements the interface.
     */
    public void setInstructionFragmentListener(InstructionFragmentListener listener) {
        mInstructionFragmentListener = listener;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the activity doesn't implement the listener, the cast throws before the
            // assignment, so the exception is printed and any listener set earlier through the
            // setter is kept.
            mInstructionFragmentListener = (InstructionFragmentListener) context;
        } catch (ClassCastException e) { e.printStackTrace(); }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the Next button has no listener until the fragment is attached again.
        mInstructionFragmentListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_instruction, container, false);

        //Hide keyboard if it's open
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Each case passes five ids in populateFragment's order; a type that matches no case
        // leaves the layout as inflated, with no text, image or Next listener set.
        switch (mConfigurationType){
            case "PRODUCT_SOCKET": populateFragment(view, R.string.instruction_product_socket_text1, 0,
                    R.drawable.configurations_socket_buic_new, R.string.instruction_installation_guide_text,
                    R.drawable.configurations_instalation_guide_icon);
            break;
            // PRODUCT_ONE and PRODUCT_ONE_POWER share the second text and the image, and pass 0
            // for both guide ids, so no installation guide is set; they differ only in the first
            // text.
            case "PRODUCT_ONE": populateFragment(view, R.string.instruction_product_one_text1,
                    R.string.instruction_product_one_power_text2, R.drawable.configurations_one, 0, 0);
            break;
            case "AC_SOCKET": populateFragment(view, R.string.instruction_ac_text1, 0,
                    R.drawable.configurations_socket_buic_new, R.string.instruction_installation_guide_text,
                    R.drawable.configurations_instalation_guide_icon);
            break;
            case "PRODUCT_ONE_POWER": populateFragment(view, R.string.instruction_product_one_power_text1,
                    R.string.instruction_product_one_power_text2, R.drawable.configurations_one, 0, 0);
            break;
            // The socket cases and IR_LEARN use the same socket image and installation guide, with
            // 0 for the second text.
            case "IR_SOCKET_BLASTER" : populateFragment(view, R.string.instruction_ir_socket_blaster_text, 0,
                        R.drawable.configurations_socket_buic_new, R.string.instruction_installation_guide_text,
                        R.drawable.configurations_instalation_guide_icon);
                break;
            case "IR_LEARN" : populateFragment(view, R.string.ir_learn_instruction_text_1, 0,
                    R.drawable.configurations_socket_buic_new, R.string.instruction_installation_guide_text,
                    R.drawable.configurations_instalation_guide_icon);
                break;
        }

        return view;
    }

    // Resource ids: top text 1, top text 2, image, installation guide text, installation guide image
    public void populateFragment(View view, int... resourceIds) {

        TextView instructionText1TextView = view.findViewById(R.id.instruction_top_text1);
        instructionText1TextView.setText(resourceIds[0]);

        if (resourceIds[1] != 0){
            TextView instructionText2TextView = view.findViewById(R.id.instruction_top_text2);
            instructionText2TextView.setText(resourceIds[1]);
        }

        ImageView instructionImageView = view.findViewById(R.id.instruction_image);
        Glide.with(this).load(resourceIds[2]).into(instructionImageView);

        if (resourceIds[3] != 0) {
            TextView linkTextView = view.findViewById(R.id.instruction_installation_guide_text);
            linkTextView.setText(resourceIds[3]);
            // LinkMovementMethod makes links inside the guide text clickable.
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (resourceIds[4] != 0) {
            ImageView linkImageView = view.findViewById(R.id.instruction_installation_guide_image);
            linkImageView.setImageResource(resourceIds[4]);
        }
        Button instructionNextScreenButton = view.findViewById(R.id.instruction_next_screen_button);
        // The label is set here, so the Next button reads the same for every type.
        instructionNextScreenButton.setText(R.string.instruction_next_screen_button);
        instructionNextScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the type back, so one listener can tell which setup flow moves on.
                mInstructionFragmentListener.onInstructionNextButton(mConfigurationType);
            }
        });
    }

    /**
     * Called when Next is pressed; the type string is the same one read from the arguments.
     */
    public interface InstructionFragmentListener {
        void onInstructionNextButton(String productType);
    }

}
