/*
 * Lets the user edit one macro. handleIntents finds the macro by the object id passed in the
 * intent, or builds a new default one named after the intent's name extra. configureAdapter then
 * lists its timed commands through MacroAdapter. New commands come back from
 * ChooseIrCommandActivity as activity results. Deletions arrive through the MacroItemInterface
 * callback and are saved to Parse straight away. The send button runs the macro and the save
 * button stores it. onCreate must resolve the macro and bind the views before building the header
 * and the adapter, because those steps read both.
 */
package dm.beyond.beyondapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.MacroAdapter;
import dm.beyond.beyondapp.fragments.macro.ChooseIrCommandActivity;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.TimedCommand;

import java.util.ArrayList;
import java.util.List;

public class MacroActivity extends AppCompatActivity implements MacroAdapter.MacroItemInterface {
    private static final String TAG = "MacroActivity";
    /**
     * Key of the parcelable TimedCommand that handleChooseCommand reads from the Intent returned
     * by ChooseIrCommandActivity.
     */
    public static final String TIMED_COMMAND_EXTRA = "timed-command-extra";
    private String name;
    private RecyclerView recyclerView;
    private ConstraintLayout noCommandsTextView;
    private TextView sendButton;
    private TextView saveButton;
    /**
     * Assigned in handleIntents, either to a cached macro or to a new default one, before any
     * later setup step reads it.
     */
    private Macro macro;
    /**
     * Backing list handed to each MacroAdapter. configureAdapter rebuilds it from the macro's
     * commands and addCommand appends to it, so it tracks the macro's command list.
     */
    private List<MacroAdapter.Item> items = new ArrayList<>();

    private ImageView headerRightButton;
    private ImageView headerLeftButton;
    private TextView headerTitle;
    /**
     * Request code 5, matched in onActivityResult to route the chooser's result to
     * handleChooseCommand.
     */
    private final int CHOOSE_COMMAND_REQUEST = 5;
    private View loadingLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro);
        if(getIntent() == null) {
            Log.d(TAG, "No macro informed");
            finish();
        }
        // Read before handleIntents because a new macro is created with this name, and
        // configureHeader shows it as the title.
        name = getIntent().getStringExtra("macro-name-extra");
        // handleIntents must come first, since configureAdapter calls macro.getCommands().
        // bindLayout must precede configureHeader and configureAdapter, which use the bound views.
        handleIntents();
        bindLayout();
        configureHeader();
        configureAdapter();
        configureListeners();
    }

    private void bindLayout() {
        recyclerView = findViewById(R.id.timmed_commands_recycler_view);
        noCommandsTextView = findViewById(R.id.no_commands_text_view);
        sendButton = findViewById(R.id.send_button);
        saveButton = findViewById(R.id.save_button);
        headerTitle = findViewById(R.id.header_text);
        headerLeftButton = findViewById(R.id.cancel_icon);
        headerRightButton = findViewById(R.id.ok_icon);
        loadingLayout = findViewById(R.id.loading_layout);
    }

    private void configureHeader(){
        headerTitle.setText(name);
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setImageResource(R.drawable.ic_add_white);
        headerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddNewTimmedCommand();
            }
        });
        headerLeftButton.setImageResource(R.drawable.ic_menu_black_24dp);
        // The cancel icon is hidden, so this screen closes by back press or by a successful save,
        // which ends in onLoadFinish.
        headerLeftButton.setVisibility(View.INVISIBLE);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void configureListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();
                Toast.makeText(view.getContext(), R.string.macro_test, Toast.LENGTH_SHORT).show();
                // Sends whatever the in-memory macro holds at this moment. Commands added here but
                // not yet saved are still in that list because addCommand updates the macro too.
                macro.sendMacro(true);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();
                saveMacro();
            }
        });
    }

    /**
     * Shows the loading overlay, then saves the macro through Parse. The success branch calls
     * onLoadFinish, which also finishes the activity; a failed save hides the overlay, says so and
     * keeps the screen open with its edits.
     */
    private void saveMacro() {
        onLoadStart();
        macro.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null) {
                    Log.d(TAG, "Unable to save Macro");
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "Não foi possível salvar a macro", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getBaseContext(), R.string.macro_saved, Toast.LENGTH_SHORT).show();
                // Runs only after the server save succeeds, so the shared PeripheralStructure
                // cache only receives macros that have been stored.
                PeripheralStructure.createOrUpdateMacro(macro);
                onLoadFinish();
            }
        });
    }

    /**
     * Builds a fresh item list and a new adapter from the macro's current commands. A null or
     * empty list shows the placeholder and is swapped for an empty list, so an adapter is still
     * attached. The placeholder is only hidden again in handleChooseCommand. It is also rerun
     * after a deletion to rebuild the list from scratch.
     */
    private void configureAdapter() {
        List<TimedCommand> commands = macro.getCommands();
        if(commands == null || commands.isEmpty()) {
            noCommandsTextView.setVisibility(View.VISIBLE);
            commands = new ArrayList<>();
        }

        items = new ArrayList<>();
        for(TimedCommand command : commands) {
            items.add(new MacroAdapter.Item(command, this, this));
        }
        MacroAdapter adapter = new MacroAdapter(items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void handleIntents() {
        // Yields null when the extra is absent or matches no cached macro, which sends control to
        // the new-macro branch.
        macro = PeripheralStructure.findMacroByObjectId(getIntent().getStringExtra("macro-extra-object-id"));
        if(macro != null) {
            return; // existent macro
        } else {
            // The new macro lives only in memory until the save button persists it.
            macro = Macro.createDefault(name); // new macro
            List<Macro> macros = PeripheralStructure.getInstance().macros;
            if(macros == null) {
                macros = new ArrayList<>();
            }
            macros.add(macro);
        }
    }

    private void onAddNewTimmedCommand() {
        Intent intent = new Intent(this, ChooseIrCommandActivity.class);
        startActivityForResult(intent, CHOOSE_COMMAND_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if(requestCode == CHOOSE_COMMAND_REQUEST) {
            handleChooseCommand(resultCode, data);
        }
    }

    /**
     * Three guards apply in turn: a non-OK result such as a cancel, a missing Intent, and a
     * missing parcelable command. Each one calls onChooseError and returns before the list or the
     * macro changes.
     */
    private void handleChooseCommand(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "Result is not OK: " + resultCode);
            onChooseError();
            return;
        }

        if(data == null) {
            Log.d(TAG, "Data is null");
            onChooseError();
            return;
        }

        TimedCommand command = data.getParcelableExtra(TIMED_COMMAND_EXTRA);
        if(command == null) {
            Log.d(TAG, "Command is invalid");
            onChooseError();
            return;
        }

        // Hides the empty-state placeholder that configureAdapter may have shown, now that at
        // least one command exists.
        noCommandsTextView.setVisibility(View.GONE);
        addCommand(command);
    }

    private void onLoadStart() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also closes the activity, so a successful save returns to the previous screen.
     */
    private void onLoadFinish() {
        loadingLayout.setVisibility(View.GONE);
        finish();
    }

    private void onChooseError() {
        // @TODO - print error || retry
    }

    /**
     * Appends the item and then replaces the adapter with a new one over the same list, rather
     * than notifying the old one. The command is added to the macro in memory only, and reaches
     * the server on the next save.
     */
    private void addCommand(TimedCommand command) {
        items.add(new MacroAdapter.Item(command, this, this));
        MacroAdapter adapter = new MacroAdapter(items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        macro.addCommand(command);
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        // Gives a short 30 ms tactile pulse on button presses. A device without a vibrator returns
        // early above.
        final long VIBRATION_MILLIS = 30;
        vibrator.vibrate(VIBRATION_MILLIS);
    }

// ---> listener to delete a command
    @Override
    public void onCommandDeleted(String objectId) {
        // Called from a MacroAdapter item with the command's object id. It removes the command
        // from the macro's list first, then saves the macro. Only after that save succeeds does it
        // delete the command object and rebuild the list.
        List<TimedCommand> commands = macro.getCommands();
        if(commands == null || commands.isEmpty()) {
            Log.d(TAG, "No commands informed");
            Toast.makeText(this, "Você não possui comandos nessa macro", Toast.LENGTH_SHORT).show();
            return;
        }
        final TimedCommand command = findCommandById(objectId, commands);
        if(command == null) {
            Log.d(TAG, "Invalid objectId");
            Toast.makeText(this, "Ocorreu um erro ao deletar seu comando", Toast.LENGTH_SHORT).show();
            return;
        }
        macro.getCommands().remove(command);
        macro.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null) {
                    Log.d(TAG, "Não foi possível salvar a macro");
                    return;
                }
                // Deleted only after the macro is saved without it, so the stored macro no longer
                // points at the object being removed.
                command.deleteInBackground();
                configureAdapter();
            }
        });
    }

    /**
     * Linear scan that returns the first command whose object id equals the given one, or null
     * when none matches.
     */
    private TimedCommand findCommandById(String objectId, List<TimedCommand> commands) {
        for(TimedCommand command : commands) {
            if(command.getObjectId().equals(objectId)) {
                return command;
            }
        }
        return null;
    }
}
