/*
 * Lists the user's macros from the shared PeripheralStructure and lets the user create, open or
 * delete them. The header's add button asks for a name and starts MacroActivity for a result. A
 * tap opens MacroActivity with the macro's object id, and a long press confirms and then deletes
 * the macro through Parse. The list is always rebuilt from
 * PeripheralStructure.getInstance().macros: on create, on any activity result and after a delete.
 * While a delete runs, touches on the window are blocked and a progress overlay is shown.
 */
package dm.beyond.beyondapp.fragments.macro;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.DeleteCallback;
import com.parse.ParseException;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.MacroActivity;
import dm.beyond.beyondapp.custom.MacroListAdapter;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.PeripheralStructure;

import java.util.ArrayList;
import java.util.List;

public class ChooseMacroActivity extends AppCompatActivity {

    private RecyclerView macrosView;

    private ImageView headerLeftButton;
    private ImageView headerRightButton;
    private TextView headerTitle;
    private ProgressBar progressBar;
    private RelativeLayout progressBarLayout;
    private TextView loadingText;

    /**
     * Replaced in onMacrosLoaded by the reference to PeripheralStructure's own macros list, so
     * after loading it is the same list object.
     */
    private List<Macro> macros = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_macro);
        this.bindLayout();
        this.loadMacros();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads after any returning activity, whatever the request or result code.
        this.loadMacros();
    }

    private void bindLayout() {
        macrosView = findViewById(R.id.recycler_macros);

        progressBar = findViewById(R.id.my_custom_controls_progress_bar);
        // Tints the spinner's indeterminate drawable with whitePure using MULTIPLY.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(
                getApplicationContext(), R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = findViewById(R.id.my_custom_controls_progress_bar_layout);
        loadingText = findViewById(R.id.my_custom_controls_loading_text);

        headerTitle = findViewById(R.id.header_text);
        headerLeftButton = findViewById(R.id.cancel_icon);
        headerRightButton = findViewById(R.id.ok_icon);

        headerTitle.setText(R.string.macros_title);

        // The header's right icon becomes the add-macro button.
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setImageResource(R.drawable.ic_add_white);
        headerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseMacroActivity.this.newMacroName();
            }
        });

        headerLeftButton.setImageResource(R.drawable.ic_arrow_back);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseMacroActivity.this.finish();
            }
        });
    }

    private void onMacrosLoaded(List<Macro> macros) {
        this.macros = macros;

        this.buildAdapters();
    }

    /**
     * Builds a new adapter and layout manager on every call instead of updating the old ones, so
     * each reload resets the list; a null list leaves the current adapter in place.
     */
    private void buildAdapters() {
        List<MacroListAdapter.Item> macroListItems = new ArrayList<>();

        if (macros == null) {
            return;
        }

        // macro is final so each anonymous listener captures its own element of the loop.
        for (final Macro macro : macros) {
            View.OnClickListener onMacroClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChooseMacroActivity.this.editMacro(macro);
                }
            };

            View.OnLongClickListener onMacroLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ChooseMacroActivity.this.deleteMacro(macro);
                    return true;
                }
            };

            // Each row holds only the name and the two handlers; the Macro itself is reached
            // through the captured loop variable.
            MacroListAdapter.Item macroItem = new MacroListAdapter.Item(macro.getName(), onMacroClickListener, onMacroLongClickListener);
            macroListItems.add(macroItem);
        }

        MacroListAdapter mainMenuListAdapter = new MacroListAdapter(macroListItems);
        macrosView.setLayoutManager(new LinearLayoutManager(this));
        macrosView.setAdapter(mainMenuListAdapter);
    }

    private void newMacroName() {
        MaterialDialog.InputCallback callback = new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                String macroName = input.toString();

                ChooseMacroActivity.this.onAddNewMacro(macroName);
            }
        };

        // The name input takes 0 to 20 characters, shows "Nova Macro" as its hint and starts
        // empty; the callback passes any accepted text to onAddNewMacro, including an empty name.
        new MaterialDialog.Builder(this)
                .title("")
                .content(R.string.dialog_macro_name_question)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(0, 20)
                .input("Nova Macro", "", callback)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void editMacro(Macro macro) {
        Intent it = new Intent(this, MacroActivity.class);
        // Existing macros are opened by object id plus name, while onAddNewMacro starts
        // MacroActivity with only a name.
        it.putExtra("macro-extra-object-id", macro.getObjectId());
        it.putExtra("macro-name-extra", macro.getName());

        this.startActivity(it);
    }

    private void deleteMacro(final Macro macro) {
        // Asks for confirmation before deleting: cancelling only dismisses the dialog, and
        // confirming calls onDelete.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ChooseMacroActivity.this.onDelete(macro);
                    }
                })
                .title("Deletando a macro")
                .positiveText("Deletar")
                .negativeText("Cancelar")
                .content("Ao deletar uma Macro, não será mais possível acessá-la")
                .show();
    }

    private void onDelete(final Macro macro) {
        this.onLoadStart("Deletando macro...");

        // The object id is read before the background delete so removeMacro can find the shared
        // entry inside the callback.
        final String objectId = macro.getObjectId();

        // Deletes on the Parse backend in the background. The callback runs the same cleanup on
        // success and on failure, adding a toast only on failure, so the local list drops the
        // macro and the overlay closes either way.
        macro.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(ChooseMacroActivity.this.getApplicationContext(), "Ocorreu um erro ao deletar sua macro",
                            Toast.LENGTH_SHORT).show();
                }

                ChooseMacroActivity.this.removeMacro(objectId);
                ChooseMacroActivity.this.loadMacros();
                ChooseMacroActivity.this.onLoadEnd();
            }
        });
    }

    private void removeMacro(String objectId) {
        // Looked up by object id in the shared store; if nothing matches, nothing is removed.
        Macro macro = PeripheralStructure.findMacroByObjectId(objectId);

        if (macro == null) {
            return;
        }

        // Changes the shared macros list, the same object held in this.macros, so the next
        // loadMacros shows the list without it.
        PeripheralStructure.getInstance().macros.remove(macro);
    }

    private void onAddNewMacro(String macroName) {
        Intent it = new Intent(this, MacroActivity.class);
        it.putExtra("macro-name-extra", macroName);

        // Request code 5 is not checked; onActivityResult reloads for any result.
        this.startActivityForResult(it, 5);
    }

    private void loadMacros() {
        // Reads only the in-memory list; nothing here queries Parse, so the screen is only as
        // current as PeripheralStructure.
        List<Macro> macros = PeripheralStructure.getInstance().macros;
        this.onMacrosLoaded(macros);
    }

    private void onLoadMacrosError() {
        Toast.makeText(ChooseMacroActivity.this, getString(R.string.unable_to_lead_controls), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the touch block before the loadingText check, so touches stay blocked even when the
     * overlay views are missing; onLoadEnd must clear the flag.
     */
    private void onLoadStart(String loadingTextContent) {
        // Block touches while loading
        ChooseMacroActivity.this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (loadingText == null) {
            return;
        }

        if (loadingTextContent != null) {
            loadingText.setText(loadingTextContent);
        }

        // bringToFront raises the overlay and the spinner above their siblings in their parent.
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);

        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void onLoadEnd() {
        // Cleared before the null check so touches are always restored, even if the overlay views
        // were not found.
        ChooseMacroActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (loadingText == null) {
            return;
        }

        // INVISIBLE hides the overlay and spinner but keeps their layout space.
        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }
}
