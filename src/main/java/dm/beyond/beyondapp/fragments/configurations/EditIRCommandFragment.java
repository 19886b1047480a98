/*
 * Shows the edit screen for one IR command: a name field, an icon, rows to learn and send the
 * code, and a save button. The command comes from the "extra-ir-command" argument. It is updated
 * in place as the name is typed. Every button only forwards to the host through
 * EditIRCommandFragmentListener, which the host must implement because onAttach casts the context
 * to it. configureView fills the views from the command once. verifyIconStatus marks the icon row
 * checked when the command has an asset name or the name field is not blank.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.utils.Helper;

public class EditIRCommandFragment extends Fragment {

    /**
     * Read in onCreate, and may be null when no arguments were given. The text watcher then leaves
     * it alone, and the status check is only reached with a command.
     */
    IRCommand command;

    RelativeLayout learnCommandLayout;
    RelativeLayout sendCommandLayout;
    ImageView commandIcon;
    ImageView commandIconStatus;
    ImageView commandCodeStatus;
    ImageView sendCommandStatus;
    EditText commandNameText;
    Button saveButton;
    View view;

    /**
     * Bound in onAttach by casting the context, and used by all four click handlers.
     */
    EditIRCommandFragmentListener mEditIRCommandFragmentListener;

    public interface EditIRCommandFragmentListener {
        void onChangeCommandIcon();

        void onLearnCommand();

        void onSendLearnedCommand();

        void onCommandSave(IRCommand command);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            command = (IRCommand) getArguments().getSerializable("extra-ir-command");
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_ir_add_command, container, false);

        saveButton = view.findViewById(R.id.save_control_button);
        commandIcon = view.findViewById(R.id.ir_command_icon);
        commandIconStatus = view.findViewById(R.id.ir_command_icon_status);
        learnCommandLayout = view.findViewById(R.id.learn_new_code_layout);
        sendCommandLayout = view.findViewById(R.id.send_new_code_layout);
        commandNameText = view.findViewById(R.id.ir_command_name);
        commandCodeStatus = view.findViewById(R.id.learn_command_status);
        sendCommandStatus = view.findViewById(R.id.send_command_status);

        // Each edit copies the text into the command's function and rechecks the icon status, so
        // the check mark updates while the user types.
        commandNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (command != null) {
                    command.setFunction(s.toString());
                    verifyIconStatus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (command != null) {
                    command.setFunction(s.toString());
                }
            }
        });

        // The watcher is attached before configureView, so filling in the saved name fires it too.
        configureView();
        configureClickListeners();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface makes this cast throw
            // ClassCastException, and attaching fails.
            mEditIRCommandFragmentListener = (EditIRCommandFragmentListener) context;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    private void configureClickListeners() {

        commandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditIRCommandFragmentListener.onChangeCommandIcon();
            }
        });

        learnCommandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditIRCommandFragmentListener.onLearnCommand();
            }
        });

        sendCommandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditIRCommandFragmentListener.onSendLearnedCommand();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditIRCommandFragmentListener.onCommandSave(command);
            }
        });
    }

    /**
     * Does nothing when the command is null. A non-blank function fills the name field, and a
     * non-null code checks both the learn and send rows. An asset name is lower-cased and resolved
     * to an icon through Helper, and the icon is cleared with resource 0 if that lookup throws.
     */
    private void configureView() {
        if (command != null) {
            if (!command.getFunction().trim().isEmpty()) {
                commandNameText.setText(command.getFunction());
            }

            if (command.getCode() != null) {
                commandCodeStatus.setImageResource(R.drawable.ic_checked);
                sendCommandStatus.setImageResource(R.drawable.ic_checked);

            }

            try {
                if (!command.getAssetName().trim().isEmpty()) {
                    commandIcon.setImageResource(Helper.getIRIconsResourceId(getResources(), command.getAssetName().toLowerCase(), getContext()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                commandIcon.setImageResource(0);
            }

            verifyIconStatus();
        }
    }

    private void verifyIconStatus() {
        boolean isValid = validateIconAndText();
        commandIconStatus.setImageResource(isValid ? R.drawable.ic_checked : R.drawable.ic_error);
    }

    /**
     * An asset name alone is enough. Otherwise the trimmed name field must be non-empty: asset ""
     * with the name " TV " passes, and asset "" with the name "   " fails.
     */
    private boolean validateIconAndText() {
        if (!command.getAssetName().trim().isEmpty()) {
            return true;
        } else return !commandNameText.getText().toString().trim().equals("");
    }

    /**
     * Replaces the command without refreshing any views.
     */
    public void setCommand(IRCommand command) {
        this.command = command;
    }
}
