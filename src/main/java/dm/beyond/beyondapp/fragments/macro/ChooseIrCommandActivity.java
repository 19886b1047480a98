/*
 * Lets the user pick an infrared or curtain command for a macro step and returns it to the caller
 * as a TimedCommand. It lists the macro-available peripherals from PeripheralStructure, with each
 * row wired to mListener. A concrete choice finishes the activity with RESULT_OK and the command
 * under "timed-command-extra". An empty choice instead opens ChooseFromAllIrCommand for that
 * peripheral, which reports back through the same listener.
 */
package dm.beyond.beyondapp.fragments.macro;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.ChooseFromAllIrCommand;
import dm.beyond.beyondapp.custom.CustomIRGridViewAdapter;
import dm.beyond.beyondapp.custom.IrCurtainPeripheralItem;
import dm.beyond.beyondapp.custom.IrPeripheralItem;
import dm.beyond.beyondapp.custom.IrPeripheralsAdapter;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.TimedCommand;

import java.util.ArrayList;
import java.util.List;

public class ChooseIrCommandActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    /**
     * Default listener that routes row choices back into this activity; each row item captures the
     * reference current when configureRecycler runs.
     */
    private IrChooseListener mListener = new IrChooseListener() {
        @Override
        public void onCommandChoosed(IRCommand command, Peripheral peripheral) {
            ChooseIrCommandActivity.this.handleCommandChoosed(command, peripheral);
        }

        @Override
        public void onCurtainChoosed(String code, Peripheral peripheral) {
            ChooseIrCommandActivity.this.handleCurtainCommandChoosed(code, peripheral);
        }
    };

    private CustomIRGridViewAdapter.CustomIRGridViewAdapterListener listener =
            new CustomIRGridViewAdapter.CustomIRGridViewAdapterListener() {
                @Override
                public void onCommandSelected(IRCommand command) {
                    mListener.onCommandChoosed(command, null);
                }
            };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_choose_command);
        this.bindLayout();
        this.configureRecycler();
    }

    /**
     * Replacing the listener after onCreate does not reach rows already built, since they keep the
     * earlier reference; it does reach fragments created later by switchToAllRecycler.
     */
    public void setListener(IrChooseListener listener) {
        this.mListener = listener;
    }

    private void bindLayout() {
        recyclerView = findViewById(R.id.commands_recycler_view);
    }

    private void configureRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        List<Peripheral> peripherals = PeripheralStructure.getInstance().getMacroAvailablePeripherals();
        List<IrPeripheralsAdapter.Item> items = new ArrayList<>();

        for (Peripheral peripheral : peripherals) {
            // Peripherals whose getIo() is 5 get a command row; every other peripheral gets a
            // curtain row, whose choice arrives through onCurtainChoosed.
            if (peripheral.getIo() == Peripheral.IR) {
                items.add(new IrPeripheralItem(peripheral, this, this.mListener));
            } else {
                items.add(new IrCurtainPeripheralItem(peripheral, this, this.mListener));
            }
        }

        IrPeripheralsAdapter adapter = new IrPeripheralsAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    private void handleCommandChoosed(IRCommand command, Peripheral peripheral) {
        // A command with a null code is not returned; the full command list for that peripheral is
        // shown instead.
        if (command.getCode() == null) {
            this.switchToAllRecycler(peripheral);
            return;
        }

        this.finishActivityWithCommand(command, peripheral);
    }

    private void handleCurtainCommandChoosed(String code, Peripheral peripheral) {
        // A null or empty curtain code is handled like a code-less IR command: the full list is
        // shown instead of returning.
        if (code == null || code.isEmpty()) {
            this.switchToAllRecycler(peripheral);
            return;
        }

        this.finishActivityWithCode(code, peripheral);
    }

    private void switchToAllRecycler(Peripheral peripheral) {
        // Without a peripheral there is no list to show, so the activity closes without setting a
        // result, which the caller receives as RESULT_CANCELED.
        if (peripheral == null) {
            this.finish();
            return;
        }

        ChooseFromAllIrCommand fragment = ChooseFromAllIrCommand.newInstance(this.mListener);
        Bundle args = new Bundle();
        args.putParcelable("ir-peripheral-extra", peripheral);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adding the transaction to the back stack lets Back return to the peripheral list instead
        // of closing the activity.
        fragmentTransaction.addToBackStack(this.getClass().getName());

        // Replaces whatever view_content holds, so the full list appears in that container of this
        // layout under the given tag.
        fragmentTransaction.replace(R.id.view_content, fragment, "chooseFromAllIrCommmands");
        fragmentTransaction.commit();
    }

    /**
     * Builds the TimedCommand with the peripheral, a fixed timeout of 500, the IRCommand itself,
     * and the command's code copied into value.
     */
    private void finishActivityWithCommand(IRCommand command, Peripheral peripheral) {
        TimedCommand timedCommand = new TimedCommand();
        timedCommand.setPeripheral(peripheral);
        timedCommand.setCommand(command);
        timedCommand.setTimeout(500);
        timedCommand.setValue(command.getCode());

        Intent itValues = new Intent();
        // The TimedCommand travels as an Intent extra, so the caller reads it back under the same
        // key.
        itValues.putExtra("timed-command-extra", timedCommand);

        this.setResult(RESULT_OK, itValues);
        this.finish();
    }

    /**
     * Curtain choices carry only a code string, so the TimedCommand gets the peripheral, timeout
     * and value but no IRCommand.
     */
    private void finishActivityWithCode(String code, Peripheral peripheral) {
        TimedCommand timedCommand = new TimedCommand();
        timedCommand.setPeripheral(peripheral);
        timedCommand.setTimeout(500);
        timedCommand.setValue(code);

        Intent itValues = new Intent();
        itValues.putExtra("timed-command-extra", timedCommand);

        this.setResult(RESULT_OK, itValues);
        this.finish();
    }

    /**
     * Called by the row items and by ChooseFromAllIrCommand through the listener instance they
     * were given.
     */
    public interface IrChooseListener {
        void onCommandChoosed(IRCommand command, Peripheral peripheral);

        void onCurtainChoosed(String code, Peripheral peripheral);
    }
}
