/*
 * Adapts a list of peripherals to an expandable list. Each group row shows one device with its
 * power icon and aura, and its child shows the control panel for that device. groupItemList and
 * peripheralList are read at the same index, so group i's title, icon and type go with
 * peripheralList.get(i), and the two lists must stay aligned. getGroupView builds a scene or room
 * row depending on viewType, while getChildView inflates a layout by type and openChildView wires
 * its controls, which publish commands through the Peripheral. Topic broadcasts refresh auras and
 * dimmers through receivers that registerWhileAttached ties to each view's attachment.
 */
package dm.beyond.beyondapp.custom;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.identity.auth.device.thread.ThreadUtils;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.custom.expandableListItems.ChildItem;
import dm.beyond.beyondapp.custom.expandableListItems.GroupItem;
import dm.beyond.beyondapp.fragments.BaseDetailFragment;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.AnimationHelper;
import dm.beyond.beyondapp.utils.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomExpandListPeripheral extends BaseExpandableListAdapter {

    /**
     * Io of the peripheral whose child view was built most recently; getChildView overwrites it on
     * every call and reads it straight away, so it carries no state between rows.
     */
    private Number peripheralIo;
    private List<GroupItem> groupItemList;
    private List<Peripheral> peripheralList;
    /**
     * Scratch reference to the group being configured. getGroupView and each configure helper
     * reassign it from getGroup before reading it, so it only holds the last row built.
     */
    private GroupItem groupItem;
    /**
     * Created from the activity here and replaced by the activity's layout inflater service in
     * getChildView; getGroupView uses whichever instance is current, and both come from the same
     * activity.
     */
    private LayoutInflater inflater;
    /**
     * In a room list, edit mode shows an eye or close icon on each row. In a scene list, it turns
     * the trailing rows into edit and delete cells and gives default rows a tap-to-toggle icon.
     */
    private boolean isEditMode;
    /**
     * Aura of the row that configureDefaultPeripheral handled last. Each row's receiver keeps its
     * own aura reference, so this field only tracks the latest one.
     */
    private ImageView aura;
    /**
     * Right icon of the row configured last in edit mode; each click listener reads the group's
     * hidden flag by position, not from this field.
     */
    private ImageView iconRight;
    private AppCompatActivity activity;
    /**
     * The value "scene" selects configurePeripheralItemScene and any other value selects the room
     * layout; equals is called on it, so it must not be null.
     */
    private String viewType;
    /**
     * Receives peripheral clicks, hide toggles, delete and reload requests, and supplies the
     * context and strings for the dialogs.
     */
    private BaseDetailFragment parentFragment;

    /**
     * Keeps the caller's lists themselves rather than copies, so the removals done after a
     * successful delete are seen by whoever passed them in. Both lists must be indexed alike.
     */
    public CustomExpandListPeripheral(AppCompatActivity activity, List<GroupItem> groupItemList,
                                      List<Peripheral> peripheralList, boolean isEditMode, String viewType, BaseDetailFragment parentFragment) {
        inflater = LayoutInflater.from(activity);
        this.groupItemList = groupItemList;
        this.peripheralList = peripheralList;
        this.isEditMode = isEditMode;
        this.viewType = viewType;
        this.parentFragment = parentFragment;
        this.activity = activity;
        setAura();
    }

    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        // Children come from the group item's child list, the same list getChildrenCount measures.
        // getChildView, however, builds its panel from the group position alone.
        return groupItemList.get(groupPosition).getChildItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupItemList.get(groupPosition).getChildItems().size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        // Without a parent, the recycled view is handed back as it is, possibly null, and nothing
        // is inflated or wired.
        if (viewGroup == null) return view;

        // Lowercased so the case labels match whatever casing the stored type uses; getType must
        // not return null.
        String type = groupItemList.get(groupPosition).getType().toLowerCase();
        // Reads the peripheral at the group's index, which relies on peripheralList lining up with
        // groupItemList.
        peripheralIo = peripheralList.get(groupPosition).getIo();

        // A lamp io overrides the group's type, so such a peripheral gets the lamp layout through
        // the default branch and the "lamp" case of openChildView, whatever type its group item
        // names.
        if ((Integer) peripheralIo == Peripheral.LAMP){
            type = "lamp";
        }

        // A fresh layout is inflated on each call instead of reusing the recycled view, so every
        // call also wires new listeners and new broadcast receivers. The IR device types share the
        // grid layout.
        switch (type) {
            case "television":
            case "avreceiver":
            case "discplayer":
            case "mediastreamer":
            case "projector":
            case "settopbox":
            case "custom":
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.fragment_ir_gridview, viewGroup, false);
                openChildView(groupPosition, view, type, viewGroup);
                return view;
           // An empty type yields an empty child view.
           case "": {
                return new View(activity);
           }
           default:
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Other types resolve their layout by name through Helper.getPeripheralViewId. For
                // example, "curtain" gets its layout and is then wired by setCurtainView, while
                // "sound" is inflated and left unwired.
                view = inflater.inflate(Helper.getPeripheralViewId(activity.getResources(), type, activity), viewGroup, false);
                openChildView(groupPosition, view, type, viewGroup);
                return view;
        }
    }

    /**
     * Fills the IR grid with one cell per favourite command, in the order getFavoriteCommands
     * returns them, plus a trailing "all" cell that carries no command. With three favourites the
     * grid has four cells, and the last one holds a null IRCommand.
     */
    public void setIrCustomView(View v, int position) {
        Peripheral item = peripheralList.get(position);

        // Crindo o list que será passado para o adapter da gridview
        List<GridViewIRItem> result = new ArrayList<>();

        // Varrendo os comandos favoritos para adicionar as coisas que o adapter gridview precisa para imprimir icones
        for (IRCommand irCommand : item.getFavoriteCommands()) {

            // A null code is replaced by an empty string so the grid item never receives null
            // text; the asset name is lowercased for the icon lookup, so it must not be null.
            String gridViewCodeDescription = irCommand.getCode();
            if (gridViewCodeDescription == null) {
                gridViewCodeDescription = "";
            }

            // Criando objeto IR da gridview
            GridViewIRItem tempItem = new GridViewIRItem(
                    Helper.getIRIconsResourceId(
                            activity.getResources(),
                            irCommand.getAssetName().toLowerCase(),
                            activity
                    ),
                    gridViewCodeDescription,
                    irCommand.getFunction(),
                    irCommand
            );

            // Adicionando o objeto IR criado na lista final de icones
            result.add(tempItem);

        }

        // Adiciona no final da lista um icone extra "TODOS", sem comando associado
        result.add(new GridViewIRItem(
                Helper.getIRIconsResourceId(
                        activity.getResources(),
                        "all",
                        activity
                ),
                "all",
                "TODOS",
                null
        ));

        // criando o adapter das icones
        CustomIRGridViewAdapter adapter = new CustomIRGridViewAdapter(activity, result, item, activity, null, false);

        // Atribuindo o adapter ao Gridview
        CustomGridViewIR gridView = v.findViewById(R.id.fragmentIRGridView);
        // The grid id is looked up in the inflated fragment_ir_gridview layout, which is the
        // layout getChildView uses for every IR type.
        gridView.setAdapter(adapter);
    }

    /**
     * Second dispatch on the same type string that getChildView used, so the two switches must
     * list the same IR types. Types with no case leave the inflated layout without listeners.
     */
    private void openChildView(int groupPosition, View view, String type, ViewGroup peripheralGroup) {
        switch (type) {
            case "lamp":
                setLampView(view, groupPosition);
                break;
            case "airconditioner":
                setAcView(view, groupPosition);
                break;
            case "television":
            case "avreceiver":
            case "discplayer":
            case "mediastreamer":
            case "projector":
            case "settopbox":
            case "custom":
                setIrCustomView(view, groupPosition);
                break;
            case "curtain":
                setCurtainView(view, groupPosition);
                break;
            case "wallsocket":
                setWallSocketView(view, groupPosition);
                break;
            case "sound":
                // Sound panels are inflated but get no wiring here.
                break;
        }
    }

    /**
     * Read-only panel: shows power, cost and the cost period, with no controls that publish
     * anything.
     */
    private void setWallSocketView(View peripheralView, final int groupPosition) {


        // Each child view is cached as a tag under its own id.
        peripheralView.setTag(R.id.text_power_peripheral_lamp, peripheralView.findViewById(R.id.text_power_peripheral_lamp));
        peripheralView.setTag(R.id.text_draw_peripheral_lamp, peripheralView.findViewById(R.id.text_draw_peripheral_lamp));
        peripheralView.setTag(R.id.consumptionTitle, peripheralView.findViewById(R.id.consumptionTitle));
        //assigning icons and labels
        TextView textPower = peripheralView.findViewById(R.id.text_power_peripheral_lamp);
        TextView textDraw = peripheralView.findViewById(R.id.text_draw_peripheral_lamp);
        TextView consumptionTitle = peripheralView.findViewById(R.id.consumptionTitle);

        // Power is shown as its value followed by W, so 60 becomes "60W"; when the power is null,
        // a dash is shown instead.
        String powerWallSocket = "-";
        if (peripheralList.get(groupPosition).getPower() != null) {
            powerWallSocket = peripheralList.get(groupPosition).getPower().toString() + "W";
        }

        StringBuilder consumptionWallSocket = new StringBuilder();

        consumptionWallSocket.append("R$ ");

        if (peripheralList.get(groupPosition).getConsumption() != null) {
            // String.format uses the default locale, so 12.5 becomes "12,50" where the decimal
            // separator is a comma and "12.50" where it is a point. A null consumption shows the
            // fixed "00,00".
            consumptionWallSocket.append(String.format("%.2f", peripheralList.get(groupPosition).getConsumption()));
        } else {
            consumptionWallSocket.append("00,00");
        }

        // getPriceType must not be null; "day" selects the daily title and any other value selects
        // the monthly one.
        String consumptionTitleText = (peripheralList.get(groupPosition).getPriceType().equals("day")) ? activity.getString(R.string.day_consumption_peripheral) : activity.getString(R.string.month_consumption_peripheral);
        consumptionTitle.setText(consumptionTitleText);
        textPower.setText(powerWallSocket);
        textDraw.setText(consumptionWallSocket.toString());
    }

    /**
     * Lamp panel: a seek bar mirrors the stored dimmer, follows dimmer broadcasts on the
     * peripheral's topic and publishes user drags, and power and cost are shown as on the wall
     * socket panel.
     */
    @SuppressLint("DefaultLocale")
    private void setLampView(View peripheralView, final int groupPosition) {

        peripheralView.setTag(R.id.seekBar_peripheral_lamp, peripheralView.findViewById(R.id.seekBar_peripheral_lamp));
        peripheralView.setTag(R.id.text_power_peripheral_lamp, peripheralView.findViewById(R.id.text_power_peripheral_lamp));
        peripheralView.setTag(R.id.text_draw_peripheral_lamp, peripheralView.findViewById(R.id.text_draw_peripheral_lamp));
        peripheralView.setTag(R.id.consumptionTitle, peripheralView.findViewById(R.id.consumptionTitle));
        final SeekBar seekbar = peripheralView.findViewById(R.id.seekBar_peripheral_lamp);

        //assigning icons and labels
        final TextView textPower = peripheralView.findViewById(R.id.text_power_peripheral_lamp);
        final TextView textDraw = peripheralView.findViewById(R.id.text_draw_peripheral_lamp);
        final TextView consumptionTitle = peripheralView.findViewById(R.id.consumptionTitle);


        //get the broadcast topic to receive updates in dimmer values
        String broadcastTopic = peripheralList.get(groupPosition).getTopic();
        // Local receiver class that captures this panel's seek bar, so each built panel updates
        // only its own bar.
        class DimmerReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent or context is ignored, so the receiver acts only on complete
                // deliveries.
                if (intent == null) {
                    return;
                } else if (context == null) {
                    Log.d("BroadcastDimmer", "Broadcast dimmer received without context attached. Probably because view doesn't exists");
                    return;
                }
                try {
                    // The "value" extra is parsed with Integer.valueOf; both a missing extra and
                    // non-numeric text raise NumberFormatException, which is logged and ignored. A
                    // progress set here arrives with fromUser false, so it is stored but not
                    // published again.
                    String value = intent.getStringExtra("value");
                    seekbar.setProgress(Integer.valueOf(value));
                } catch (NumberFormatException exception) {
                    Log.d("CustomDimmer", "Number format exception when trying to cast value received by notify updating dimmer bar: " + intent.getStringExtra("value"));
                }
            }
        }

        Log.d("BroadcastDimmer", "Subscribing in topic: " + broadcastTopic);
        // A new receiver is made each time this child view is built; it receives while the view
        // is on screen.
        registerWhileAttached(peripheralView, new DimmerReceiver(), broadcastTopic);

        // Runs before the change listener is attached, so bringing the bar to the stored dimmer
        // neither publishes nor calls setDimmer.
        checkPeripheralDimmer(seekbar, peripheralList.get(groupPosition));

        // Listener keeps the peripheral's dimmer in step with the bar and publishes only changes
        // made by the user.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes, such as broadcasts or the initial sync, only update the
                // model. A user drag publishes each intermediate progress the bar reports, so a
                // drag from 20 to 60 sends a series of values.
                if (!fromUser) {
                    Log.d("CustomDimmer", "Progress changed not from user: ");
                    peripheralList.get(groupPosition).setDimmer(progress);

                } else {
                    peripheralList.get(groupPosition).publishOnPeripheral(String.valueOf(progress), seekBar.getContext());
                    peripheralList.get(groupPosition).setDimmer(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The release publishes the final value once more, then sets the on/off state from
                // it: 0 calls changeState(false) and 100 calls changeState(true). Any value in
                // between only sets the local state to on, and the fragment is told of the click
                // in every case.
                peripheralList.get(groupPosition).publishOnPeripheral(String.valueOf(seekBar.getProgress()), seekBar.getContext());
                peripheralList.get(groupPosition).setDimmer(seekBar.getProgress());
                if (seekBar.getProgress() == 0) {
                    peripheralList.get(groupPosition).changeState(false, seekBar.getContext());
                } else if (seekBar.getProgress() == 100) {
                    peripheralList.get(groupPosition).changeState(true, seekBar.getContext());
                } else {
                    peripheralList.get(groupPosition).setState(true);
                }
                parentFragment.onPeripheralClicked(peripheralList.get(groupPosition));
            }
        });

        // Same power and cost formatting as setWallSocketView, down to the locale-dependent
        // decimal separator.
        String power = "-";
        if (peripheralList.get(groupPosition).getPower() != null) {
            power = peripheralList.get(groupPosition).getPower().toString() + "W";
        }

        StringBuilder draw = new StringBuilder();

        draw.append("R$ ");

        if (peripheralList.get(groupPosition).getConsumption() != null) {
            draw.append(String.format("%.2f", peripheralList.get(groupPosition).getConsumption()));
        } else {
            draw.append("00,00");
        }

        String consumptionTitleText = (peripheralList.get(groupPosition).getPriceType().equals("day")) ? activity.getString(R.string.day_consumption_peripheral) : activity.getString(R.string.month_consumption_peripheral);
        consumptionTitle.setText(consumptionTitleText);
        textPower.setText(power);
        textDraw.setText(draw.toString());
    }

    /**
     * Air conditioner panel. Every button builds a string key, looks it up in
     * getAirConditionerCommands and publishes the found code over IR; keys with no entry are
     * skipped, so a lookup failure sends nothing.
     */
    private void setAcView(View peripheralView, final int groupPosition) {
        // Pegando o peripheral instanciado pro objeto da lista de dispositivos
        final Peripheral peripheral = peripheralList.get(groupPosition);

        // On Button as a final variable, because we will use it inside the listener
        final ImageView onButton = peripheralView.findViewById(R.id.on);
        final ImageView offButton = peripheralView.findViewById(R.id.off);

        // Power on sends "ON" first and then the command for the stored mode and temperature. With
        // temperature 22 the second key is "22_" followed by getModeAsString(); fan and dry use
        // their fixed keys because they carry no temperature.
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trocando as imagens de ativo do botão on/off
                onButton.setImageResource(R.drawable.ac_on_ativo);
                offButton.setImageResource(R.drawable.ac_off_inativo);

                IRCommand onCommand = peripheral.getAirConditionerCommands().get("ON");
                if (onCommand != null) {
                    peripheral.publishOnIrPeripheral(onCommand.getCode(), v.getContext());
                }

                String command;

                // Verificando se o AC está em modo fan ou dry, que não têm opção de temperatura
                if (peripheral.getMode().equals(Peripheral.FAN_2)) {
                    command = "FAN";
                } else if (peripheral.getMode().equals(Peripheral.DRY)) {
                    command = "DRY";
                } else {
                    command = peripheral.getTemperature().toString() + "_" + peripheral.getModeAsString();
                }

                // Then the command of the current mode and temperature, as the row icon sends it.
                IRCommand modeCommand = peripheral.getAirConditionerCommands().get(command);
                if (modeCommand != null) {
                    peripheral.publishOnIrPeripheral(modeCommand.getCode(), v.getContext());
                }

            }
        });

        // Only the "OFF" code is sent; the peripheral's stored state, mode and temperature are
        // left as they are.
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setImageResource(R.drawable.ac_on_inativo);
                offButton.setImageResource(R.drawable.ac_off_ativo);

                Peripheral peripheral = peripheralList.get(groupPosition);

                IRCommand offCommand = peripheral.getAirConditionerCommands().get("OFF");
                if (offCommand != null) {
                    peripheral.publishOnIrPeripheral(offCommand.getCode(), v.getContext());
                }

            }
        });

        peripheralView.setTag(R.id.morebutton_acperipheral, peripheralView.findViewById(R.id.morebutton_acperipheral));
        peripheralView.setTag(R.id.lessbutton_acperipheral, peripheralView.findViewById(R.id.lessbutton_acperipheral));
        peripheralView.setTag(R.id.mode_acperipheral, peripheralView.findViewById(R.id.mode_acperipheral));
        peripheralView.setTag(R.id.temperature_acperipheral, peripheralView.findViewById(R.id.temperature_acperipheral));
        final TextView acMode = peripheralView.findViewById(R.id.mode_acperipheral);

        // The mode label is resolved through Helper from the lowercased mode string, so
        // getModeAsString must not return null.
        acMode.setText(Helper.getAcPeripheralModeStringId(activity.getResources(), peripheralList.get(groupPosition).getModeAsString().toLowerCase(), activity));

        //get temperature and show to user
        Number temperature = peripheralList.get(groupPosition).getTemperature();
        final TextView acTemperatureText = peripheralView.findViewById(R.id.temperature_acperipheral);
        acTemperatureText.setText(temperature + "°C");

        //setting morebutton
        final ImageButton morebutton = peripheralView.findViewById(R.id.morebutton_acperipheral);
        // The touch listener only vibrates and animates and returns false, so the click listener
        // set next still fires.
        putVibrationOnView(morebutton);
        morebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePeripheralTemperature(groupPosition, acTemperatureText, false);
            }
        });

        //seting less button
        final ImageButton lessButton = peripheralView.findViewById(R.id.lessbutton_acperipheral);
        putVibrationOnView(lessButton);
        lessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePeripheralTemperature(groupPosition, acTemperatureText, true);
            }
        });

        // Em modo fan ou dry os botões de temperatura ficam bloqueados
        Number currentMode = peripheralList.get(groupPosition).getMode();

        // Runs after both setOnClickListener calls, because setting a click listener makes a view
        // clickable again and would undo setClickable(false). The same block is repeated in both
        // mode handlers, so all three copies must change together.
        if (currentMode.intValue() == Peripheral.FAN_2 || currentMode.intValue() == Peripheral.DRY) {
            morebutton.setClickable(false);
            lessButton.setClickable(false);
            lessButton.setAlpha(0.5f);
            morebutton.setAlpha(0.5f);
            acTemperatureText.setAlpha(0.5f);
        } else {
            morebutton.setClickable(true);
            lessButton.setClickable(true);
            lessButton.setAlpha(1f);
            morebutton.setAlpha(1f);
            acTemperatureText.setAlpha(1f);
        }

        // Botões de modos

        final ImageView modeLeft = peripheralView.findViewById(R.id.mode_left);
        final ImageView modeRight = peripheralView.findViewById(R.id.mode_right);

        // Onclick de modo esquerda
        modeLeft.setOnClickListener(new View.OnClickListener() {
            // Steps the mode first so the temperature, mode and label read next reflect the new
            // mode, then refreshes the temperature buttons and publishes the command. Clearing the
            // off flag makes setIrSubtitle show the mode instead of OFF.
            @Override
            public void onClick(View v) {

                // Mudando o modo do AC para o modo anterior
                peripheralList.get(groupPosition).setPreviousMode();

                // Pegando o objeto temperatura e modo
                // para construir o comando correto de acordo com o modo
                Number temperature = peripheralList.get(groupPosition).getTemperature();
                Number mode = peripheralList.get(groupPosition).getMode();

                // Trocando a informação do texto do modo
                acMode.setText(Helper.getAcPeripheralModeStringId(activity.getResources(), peripheralList.get(groupPosition).getModeAsString().toLowerCase(), activity));

                // Em modo fan ou dry os botões de temperatura ficam bloqueados
                if (mode.intValue() == Peripheral.FAN_2 || mode.intValue() == Peripheral.DRY) {
                    morebutton.setClickable(false);
                    lessButton.setClickable(false);
                    lessButton.setAlpha(0.5f);
                    morebutton.setAlpha(0.5f);
                    acTemperatureText.setAlpha(0.5f);
                } else {
                    morebutton.setClickable(true);
                    lessButton.setClickable(true);
                    lessButton.setAlpha(1f);
                    morebutton.setAlpha(1f);
                    acTemperatureText.setAlpha(1f);
                }

                // Se estiver em modo fan ou em modo dry, basta enviar o comando fixo
                String command;
                if (mode.intValue() == Peripheral.FAN_2) {
                    command = "FAN";
                } else if (mode.intValue() == Peripheral.DRY) {
                    command = "DRY";
                } else {
                    // Demais modos seguem o formato temperatura_modo
                    command = temperature.toString() + "_" + peripheralList.get(groupPosition).getModeAsString();
                }

                // Busca o comando pela string formada anteriormente
                IRCommand ircommand = peripheralList.get(groupPosition).getAirConditionerCommands().get(command);

                if (ircommand == null) {
                    Log.i("AC2.0", "Command is null");
                } else {
                    Log.i("AC2.0", "Command: " + ircommand.getCode());
                    peripheralList.get(groupPosition).setIsOffCommand(false);
                    peripheralList.get(groupPosition).publishOnIrPeripheral(ircommand.getCode(), v.getContext());
                }

            }
        });

        // Onclick do modo direita
        modeRight.setOnClickListener(new View.OnClickListener() {
            // Mirror of the left arrow, using setNextMode; both handlers build the same keys and
            // must stay in step with each other and with sendAcToggle.
            @Override
            public void onClick(View v) {

                // Mudando o modo do AC para buscar o próximo comando
                peripheralList.get(groupPosition).setNextMode();

                // Pegando o objeto temperatura e modo
                // para construir o comando correto de acordo com o modo
                Number temperature = peripheralList.get(groupPosition).getTemperature();
                Number mode = peripheralList.get(groupPosition).getMode();

                // Trocando a informação do texto do modo
                acMode.setText(Helper.getAcPeripheralModeStringId(activity.getResources(), peripheralList.get(groupPosition).getModeAsString().toLowerCase(), activity));

                // Em modo fan ou dry os botões de temperatura ficam bloqueados
                if (mode.intValue() == Peripheral.FAN_2 || mode.intValue() == Peripheral.DRY) {
                    morebutton.setClickable(false);
                    lessButton.setClickable(false);
                    lessButton.setAlpha(0.5f);
                    morebutton.setAlpha(0.5f);
                    acTemperatureText.setAlpha(0.5f);
                } else {
                    morebutton.setClickable(true);
                    lessButton.setClickable(true);
                    lessButton.setAlpha(1f);
                    morebutton.setAlpha(1f);
                    acTemperatureText.setAlpha(1f);
                }

                // Se estiver em modo fan ou em modo dry, basta enviar o comando fixo
                String command;
                if (mode.intValue() == Peripheral.FAN_2) {
                    command = "FAN";
                } else if (mode.intValue() == Peripheral.DRY) {
                    command = "DRY";
                } else {
                    // Demais modos seguem o formato temperatura_modo
                    command = temperature.toString() + "_" + peripheralList.get(groupPosition).getModeAsString();
                }

                // Busca o comando pela string formada anteriormente
                IRCommand ircommand = peripheralList.get(groupPosition).getAirConditionerCommands().get(command);

                if (ircommand == null) {
                    Log.i("AC2.0", "Command is null");
                } else {
                    Log.i("AC2.0", "Command: " + ircommand.getCode());
                    peripheralList.get(groupPosition).setIsOffCommand(false);
                    peripheralList.get(groupPosition).publishOnIrPeripheral(ircommand.getCode(), v.getContext());
                }

            }
        });

    }

    /**
     * Curtain panel: each button vibrates for 50 ms, sends the curtain command, stores the state
     * code read by setCurtainSubtitle, highlights itself and then reverts its icon after a delay.
     */
    private void setCurtainView(View peripheralView, final int groupPosition) {
        peripheralView.setTag(R.id.open_curtain_peripheral, peripheralView.findViewById(R.id.open_curtain_peripheral));
        peripheralView.setTag(R.id.close_curtain_peripheral, peripheralView.findViewById(R.id.close_curtain_peripheral));
        peripheralView.setTag(R.id.pause_curtain_peripheral, peripheralView.findViewById(R.id.pause_curtain_peripheral));

        final Peripheral peripheral = peripheralList.get(groupPosition);

        final ImageButton pauseCurtain = peripheralView.findViewById(R.id.pause_curtain_peripheral);
        final ImageButton curtainClose = peripheralView.findViewById(R.id.close_curtain_peripheral);
        final ImageButton curtainOpen = peripheralView.findViewById(R.id.open_curtain_peripheral);

        putVibrationOnView(pauseCurtain);
        pauseCurtain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This 50 ms vibration comes on top of the 25 ms ones that putVibrationOnView
                // gives on press and release.
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                peripheral.changeCurtainStatus(Peripheral.CurtainState.PAUSE, v.getContext());
                // Pause stores 0, open stores 1 and close stores 255 (an RF curtain 1, 2 and 4),
                // as changeCurtainStatus does. setCurtainSubtitle later reads them.
                peripheral.setCurtainState(peripheral.getRf() ? 1 : 0);

                curtainClose.setImageResource(R.drawable.curtain_down_inactive);
                curtainOpen.setImageResource(R.drawable.curtain_up_inactive);
                pauseCurtain.setImageResource(R.drawable.pause_ativo);

                // Setando um contador de meio segundo para voltar a imagem para inativo
                Timer buttonTimer = new Timer();
                // A new Timer, and with it a new timer thread, is made on each click. Its task
                // runs off the main thread, so the icon reset is handed to
                // ThreadUtils.runOnMainThread before the view is touched.
                buttonTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                pauseCurtain.setImageResource(R.drawable.pause_inativo);
                            }
                        });

                    }
                }, 500);

            }
        });

        putVibrationOnView(curtainOpen);
        curtainOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                peripheral.changeCurtainStatus(Peripheral.CurtainState.OPEN, v.getContext());
                // Open keeps its highlight for 1000 ms, while pause and close revert after 500 ms.
                peripheral.setCurtainState(peripheral.getRf() ? 2 : 1);

                curtainClose.setImageResource(R.drawable.curtain_down_inactive);
                curtainOpen.setImageResource(R.drawable.curtain_up_active);
                pauseCurtain.setImageResource(R.drawable.pause_inativo);

                Timer buttonTimer = new Timer();
                buttonTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                curtainOpen.setImageResource(R.drawable.curtain_up_inactive);
                            }
                        });

                    }
                }, 1000);

            }
        });

        putVibrationOnView(curtainClose);
        curtainClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                peripheral.changeCurtainStatus(Peripheral.CurtainState.CLOSE, v.getContext());
                // Close stores 255 for a plain curtain and 4 for an RF one, which
                // setCurtainSubtitle turns back into the closing subtitle.
                peripheral.setCurtainState(peripheral.getRf() ? 4 : 255);

                curtainClose.setImageResource(R.drawable.curtain_down_active);
                curtainOpen.setImageResource(R.drawable.curtain_up_inactive);
                pauseCurtain.setImageResource(R.drawable.pause_inativo);

                Timer buttonTimer = new Timer();
                buttonTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                curtainClose.setImageResource(R.drawable.curtain_down_inactive);
                            }
                        });

                    }
                }, 500);
            }
        });
    }

    // Função para vibrar um objeto quando tocando nele
    private void putVibrationOnView(final View v) {

        // Press feedback: down zooms in and vibrates for 25 ms, up vibrates and zooms out, and
        // cancel only zooms out, so a press dragged off the view still returns it to its size.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    new AnimationHelper(new AnimationHelper.AnimationListener() {
                        @Override
                        public void animationFinished() {
                        }
                    }).zoomOut25(activity, v);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new AnimationHelper(new AnimationHelper.AnimationListener() {
                        @Override
                        public void animationFinished() {

                        }
                    }).zoomIn25(activity, v);
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(25);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(25);
                    new AnimationHelper(new AnimationHelper.AnimationListener() {
                        @Override
                        public void animationFinished() {
                        }
                    }).zoomOut25(activity, v);
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs after this feedback.
                return false;
            }
        });
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        return groupItemList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the positions themselves.
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return groupItemList.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        groupItem = getGroup(groupPosition);
        // Each call inflates a new row and ignores the recycled view, so every row gets its own
        // listeners and receivers.
        view = inflater.inflate(R.layout.list_itemcell_detail, viewGroup, false);

        // designated id in tags
        view.setTag(R.id.iconLeft_listdetail,
                view.findViewById(R.id.iconLeft_listdetail));
        view.setTag(R.id.title_listdetail,
                view.findViewById(R.id.title_listdetail));
        view.setTag(R.id.subtitle_listdetail,
                view.findViewById(R.id.subtitle_listdetail));
        view.setTag(R.id.iconRight_listdetail,
                view.findViewById(R.id.iconRight_listdetail));
        view.setTag(R.id.iconaura_listdetail,
                view.findViewById(R.id.iconaura_listdetail));

        // Scene rows and room rows differ mainly in where the trailing delete cell sits and in
        // which rows toggle the peripheral.
        if (viewType.equals("scene")) {
            view = configurePeripheralItemScene(groupPosition, view);
        } else {
            view = configurePeripheralItemRoom(groupPosition, view);
        }
        return view;
    }

    private void showDeleteDialog() {


        // The dialog is built from the fragment's context, so the fragment must be attached.
        // Confirming hands the whole deletion to deleteAndReloadFragments, and cancelling only
        // dismisses the dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(parentFragment.getContext()).content(R.string.confirm_delete_scene_message).title(R.string.dialog_delete_room_title)
                .positiveText(R.string.delete)
                .contentLineSpacing(1)
                .positiveColor(parentFragment.getResources().getColor(R.color.red))
                .negativeColor(parentFragment.getResources().getColor(R.color.blue))
                .negativeText(R.string.cancel)
                .titleGravity(GravityEnum.CENTER)
                .contentGravity(GravityEnum.CENTER)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        parentFragment.deleteAndReloadFragments();

                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

        builder.show();

    }

    private void checkPeripheralState(ImageView aura, final Peripheral peripheral) {

        //create the broadcast receiver that updates the aura visibility

        BroadcastReceiver auraReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                } else if (context == null) {
                    Log.d("BroadcastAura", "Broadcast dimmer received without context attached. Probably because view doesn't exists");
                    return;
                }
                try {
                    // Visibility follows getState() at the moment the broadcast arrives, and the
                    // intent's extras are not used for it. IR peripherals are skipped, since their
                    // aura is animated by setAuraFadeTimer instead.
                    if (!peripheral.getIo().equals(Peripheral.IR)) {
                        if (peripheral.getState()) {
                            aura.setVisibility(View.VISIBLE);
                        } else {
                            aura.setVisibility(View.GONE);
                        }
                    }

                } catch (NumberFormatException exception) {
                    Log.d("BroadcastAura", "Number format exception when trying to cast value received by notify updating dimmer bar: " + intent.getStringExtra("value"));
                }
            }

        };

        // Registration waits until the aura view is attached, and the visibility is also set once
        // right away, so the row is correct before any broadcast arrives.
        registerWhileAttached(aura, auraReceiver, peripheral.getTopic());
        if (!peripheral.getIo().equals(Peripheral.IR)) {
            if (peripheral.getState()) {
                aura.setVisibility(View.VISIBLE);
            } else {
                aura.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Registers the receiver on the topic while the view is attached to the window, so a row that
     * the list has rebuilt or dropped stops receiving, and one shown again receives again.
     */
    private void registerWhileAttached(View view, final BroadcastReceiver receiver, String topic) {
        // The manager and filter are made once and captured, so every attach registers the same
        // receiver and filter again.
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(view.getContext());
        final IntentFilter filter = new IntentFilter(topic);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Registers on each attach, so a row scrolled back on screen listens again.
                manager.registerReceiver(receiver, filter);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Unregisters on each detach, keeping every registration matched by one removal
                // while the row is off screen.
                manager.unregisterReceiver(receiver);
            }
        });
    }

    private void checkPeripheralDimmer(SeekBar dimmer, Peripheral peripheral) {
        // The progress is only touched when it differs from the stored dimmer. It is then moved to
        // 100 or 0 by state and finally to the stored dimmer, so progress 0 with dimmer 40 and
        // state on goes 0, 100, 40.
        int progress = dimmer.getProgress();
        if (progress != peripheral.getDimmer()) {
            if (peripheral.getState()) {
                dimmer.setProgress(100);
            } else {
                dimmer.setProgress(0);
            }
            dimmer.setProgress(peripheral.getDimmer());
        }
    }

    private void setAura() {

    }

    private void changePeripheralTemperature(int groupPosition, TextView text, boolean isLess) {
        // The temperature stays between 16 and 30: a step below 16 or above 30 returns before
        // anything changes. At 22, "less" stores 21, shows "21°C" and looks up "21_" followed by
        // the mode string.
        Peripheral peripheral = peripheralList.get(groupPosition);
        Number temperature = peripheral.getTemperature();
        if ((temperature.intValue() == 16 && isLess) || (temperature.intValue() == 30 && !isLess)) {
            return;
        }
        Integer newTemperature;
        if (isLess) {
            newTemperature = temperature.intValue() - 1;
        } else {
            newTemperature = temperature.intValue() + 1;
        }
        String temperatureText = newTemperature + "°C";
        // The new temperature is stored and shown even when no command exists for it.
        peripheral.setTemperature(newTemperature);
        text.setText(temperatureText);

        IRCommand ircommand = peripheralList.get(groupPosition).getAirConditionerCommands().get(newTemperature + "_" + peripheralList.get(groupPosition).getModeAsString());

        if (ircommand == null) {
            Log.i("AC2.0", "Command is null");
        } else {
            Log.i("AC2.0", "Command: " + ircommand.getCode());
            peripheralList.get(groupPosition).setIsOffCommand(false);
            peripheralList.get(groupPosition).publishOnIrPeripheral(ircommand.getCode(), text.getContext());
        }

    }

    /**
     * Scene row: sets an IR or curtain subtitle when a peripheral exists at this index, then
     * chooses between a default row, a delete cell, an edit cell and a toggling default row.
     */
    private View configurePeripheralItemScene(final int groupPosition, View view) {
        groupItem = getGroup(groupPosition);
        TextView titleText = view.findViewById(R.id.title_listdetail);
        TextView subtitleText = view.findViewById(R.id.subtitle_listdetail);
        ImageView iconLeft = view.findViewById(R.id.iconLeft_listdetail);

        // Groups at or past peripheralList.size() have no peripheral of their own, so only rows
        // inside the peripheral list get a subtitle.
        if (groupPosition < peripheralList.size()) {
            int peripheralIo = peripheralList.get(groupPosition).getIo();
            switch (peripheralIo) {
                case Peripheral.IR: // Ir
                    setIrSubtitle(groupPosition, subtitleText);
                    break;

                case Peripheral.CURTAIN: // curtain
                    setCurtainSubtitle(groupPosition, subtitleText);
                    break;

            }
        }

        // Outside edit mode, scene rows show the peripheral and set no touch or click listeners on
        // it.
        if (!isEditMode) {
            view = configureDefaultPeripheral(view, titleText, iconLeft, groupPosition);
        } else if (groupPosition == (peripheralList.size() + 1)) {
            view = configureDeleteCell(view, titleText, iconLeft, groupPosition);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        } else if (groupItem.getTitle().equals(parentFragment.getString(R.string.manage_peripherals))) {
            // The manage rows are recognised by comparing the group title with the fragment's
            // localized strings, so their titles must be built from those same strings.
            view = configureEditCell(view, titleText, iconLeft, groupPosition);
        } else if (groupItem.getTitle().equals(parentFragment.getString(R.string.manage_macros))) {
            view = configureEditCell(view, titleText, iconLeft, groupPosition);
        } else {
            // Any exception while configuring a toggling row is logged with the list sizes, and
            // the row is returned as far as it was configured.
            try {
                view = configureDefaultPeripheral(view, titleText, iconLeft, groupPosition);
                iconLeft.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(25);
                        }
                        return false;
                    }
                });

                iconLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Peripheral peripheral = peripheralList.get(groupPosition);
                        // Equipment IR devices are flagged as off-command before the toggle, which
                        // setIrSubtitle reads when it shows OFF.
                        if (peripheral.getIrDeviceType() != null && (peripheral.getIrDeviceType() == Peripheral.EQUIPMENT)) {
                            peripheral.setIsOffCommand(true);
                        }
                        // Flips the state through changeState and then tells the fragment, as the
                        // room rows do for non-IR devices.
                        peripheral.changeState(!peripheral.getState(), v.getContext());
                        parentFragment.onPeripheralClicked(peripheral);
                    }
                });
            } catch (Exception e) {
                Log.i("beyond", "groupPosition: " + groupPosition + " \n" + "GroupItemList size: " + (groupItemList.size() - 1) + "\n" + "Peripheral size: " + peripheralList.size());
            }
        }

        return view;
    }

    /**
     * Maps 0 to pausing, 1 to opening and 255 to closing (an RF curtain's 1, 2 and 4). Any other
     * value clears the subtitle.
     */
    private void setCurtainSubtitle(int groupPosition, TextView subtitleText) {
        Peripheral peripheral = peripheralList.get(groupPosition);
        int curtainState = peripheral.getCurtainState();
        // An RF curtain's code is translated first: stored 4 becomes 255 and shows "closing", and
        // any RF code other than 1, 2 or 4 becomes -1 and clears the subtitle.
        if (peripheral.getRf()) curtainState = curtainState == 1 ? 0 : curtainState == 2 ? 1 : curtainState == 4 ? 255 : -1;

        switch (curtainState) {
            case 0:
                subtitleText.setText(R.string.peripheral_curtain_pausing);
                break;

            case 1:
                subtitleText.setText(R.string.peripheral_curtain_opening);
                break;

            case 255:
                subtitleText.setText(R.string.peripheral_curtain_closing);
                break;

            default:
                subtitleText.setText("");
        }
    }

    private void setIrSubtitle(int groupPosition, TextView subtitleText) {
        IRCommand irCommand;
        // Unboxed in the comparison below, so the device type must not be null here.
        Integer acType = peripheralList.get(groupPosition).getIrDeviceType();
        // Any device type other than 1 shows the function of the last IR command, if there is one;
        // type 1 derives its text from the off flag, the mode and the temperature.
        if (acType != 1) {
            irCommand = peripheralList.get(groupPosition).getIrCommandState();
            if (irCommand != null) {
                subtitleText.setText(irCommand.getFunction());
            }
        } else {
            // Priority is OFF, then a bare FAN or DRY, then "mode, temperature". Mode string M
            // with 24 degrees gives "M, 24°C"; a null temperature leaves the subtitle unchanged.
            String mode = peripheralList.get(groupPosition).getModeAsString();
            Number temperature = peripheralList.get(groupPosition).getTemperature();
            if (peripheralList.get(groupPosition).isOffCommand()) {
                subtitleText.setText("OFF");
            } else if (mode.equals("FAN") || mode.equals("DRY")) {
                subtitleText.setText(mode);
            } else if (temperature != null) {
                subtitleText.setText(mode + ", " + temperature + "°C");
            }
        }
    }

    /**
     * Room row: every index below peripheralList.size() is a peripheral with a tap-to-toggle icon,
     * and the index equal to the size is the delete cell.
     */
    private View configurePeripheralItemRoom(final int groupPosition, View view) {
        TextView titleText = view.findViewById(R.id.title_listdetail);
        ImageView iconLeft = view.findViewById(R.id.iconLeft_listdetail);

        groupItem = getGroup(groupPosition);
        final ImageView itemAura = view.findViewById(R.id.iconaura_listdetail);

        // The delete cell is a single trailing group at index peripheralList.size(), one earlier
        // than in scene lists.
        if (groupPosition != peripheralList.size()) {
            view = configureDefaultPeripheral(view, titleText, iconLeft, groupPosition);

            iconLeft.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Curtain icons skip the vibration, since tapping them does nothing.
                    if (peripheralList.get(groupPosition).getIo().equals(Peripheral.CURTAIN)) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(25);
                    }
                    return false;
                }
            });

            iconLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Se o dispositivo possuir o toggle power, então ele deve ser executado antes da
                    // verificação do tipo do periférico.
                    if (peripheralList.get(groupPosition).getPowerToggleFunction() != null) {
                        // A device with a power toggle only has its toggle code published and its
                        // local state flipped. The group status is mirrored as 1 or 0 and the aura
                        // animated, without calling changeState.
                        peripheralList.get(groupPosition).publishOnIrPeripheral(peripheralList.get(groupPosition).getPowerToggleFunction().getCode(), v.getContext());
                        peripheralList.get(groupPosition).setState(!peripheralList.get(groupPosition).getState());
                        groupItemList.get(groupPosition).setStatus(peripheralList.get(groupPosition).getState() ? 1 : 0);
                        setAuraFadeTimer(itemAura, peripheralList.get(groupPosition));
                    } else {
                        switch (peripheralList.get(groupPosition).getIo()) {
                            case Peripheral.IR:
                                // sendAcToggle picks ON or OFF from the state before the flip, so
                                // the state must only be flipped after it returns.
                                if (peripheralList.get(groupPosition).getIrDeviceType().equals(Peripheral.EQUIPMENT)) {
                                    sendAcToggle(groupPosition, v.getContext());
                                    peripheralList.get(groupPosition).setState(!peripheralList.get(groupPosition).getState());
                                    groupItemList.get(groupPosition).setStatus(peripheralList.get(groupPosition).getState() ? 1 : 0);
                                    setAuraFadeTimer(itemAura, peripheralList.get(groupPosition));
                                }
                                break;
                            // Curtain rows ignore taps; their child panel controls them.
                            case Peripheral.CURTAIN:
                                break;
                            default:
                                // Other devices change state through changeState and notify the
                                // fragment; the aura then follows the broadcast received by
                                // checkPeripheralState.
                                peripheralList.get(groupPosition).changeState(!peripheralList.get(groupPosition).getState(), v.getContext());
                                parentFragment.onPeripheralClicked(peripheralList.get(groupPosition));
                                break;
                        }
                    }
                }
            });

            // The switch's default branch is listed first, but switch matching does not depend on
            // order, so the listed IR, air conditioner and curtain types still get the close icon.
            if (isEditMode) {
                //if edit mode is true
                String type = groupItemList.get(groupPosition).getType().toLowerCase();
                switch (type) {

                    //no zoom animation, check button
                    default:
                        iconRight = view.findViewById(R.id.iconRight_listdetail);
                        iconRight.setVisibility(View.VISIBLE);
                        iconRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Flips the group's hidden flag, tells the fragment, swaps the eye
                                // icon, and rebuilds the rows so a hidden row is drawn again at
                                // half opacity.
                                groupItemList.get(groupPosition).setHidden(!groupItemList.get(groupPosition).isHidden());
                                parentFragment.setItemHidden(groupPosition, groupItemList.get(groupPosition).isHidden());
                                ((ImageView) v).setImageResource((groupItemList.get(groupPosition).isHidden()) ? R.drawable.eye_unchecked : R.drawable.eye_check);
                                notifyDataSetChanged();

                            }
                        });

                        if (groupItem.isHidden()) {
                            iconRight.setImageResource(R.drawable.eye_unchecked);
                            view.setAlpha(0.5f);
                        } else {
                            iconRight.setImageResource(R.drawable.eye_check);
                        }
                        break;
                    // ir devices, air conditioner and curtain show a close icon to delete
                    case ("television"):
                    case ("avreceiver"):
                    case ("discplayer"):
                    case ("mediastreamer"):
                    case ("projector"):
                    case ("settopbox"):
                    case ("custom"):
                    case ("airconditioner"):
                    case ("curtain"):

                        iconRight = view.findViewById(R.id.iconRight_listdetail);
                        // Deletable types show a close icon that asks for confirmation before
                        // deleting the peripheral.
                        iconRight.setImageResource(R.drawable.ic_close);
                        iconRight.setVisibility(View.VISIBLE);

                        iconRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new MaterialDialog.Builder(parentFragment.getContext())
                                        .title(R.string.dialog_delete_IR_title)
                                        .content(R.string.dialog_delete_IR_content)
                                        .positiveText(R.string.ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                ((NavigationBaseActivity)parentFragment.getActivity()).onLoadingStarted(parentFragment.getString(R.string.nav_base_loading_text));

                                                // A loading overlay is shown first, and the callback
                                                // below hides it again on both outcomes.
                                                peripheralList.get(groupPosition).deletePeripheral(new Peripheral.DeletePeripheralCallback() {
                                                    @Override
                                                    public View onDeleteFinished(boolean deleteSuccess) {
                                                        // When the fragment is no longer attached to an
                                                        // activity, the callback returns without touching
                                                        // any UI.
                                                        if (parentFragment.getActivity() == null) return v;
                                                        if (deleteSuccess) {
                                                            if (parentFragment.getActivity() != null) {
                                                                parentFragment.reloadPeripherals();
                                                                if (parentFragment.getActivity() instanceof NavigationBaseActivity) {
                                                                    Log.d("beyond", "deletando IR " + groupItemList.get(groupPosition).getType());
                                                                    Toast.makeText(parentFragment.getContext(), "O periférico foi removido com sucesso!", Toast.LENGTH_LONG).show();
                                                                    // On success the entry at this position is removed
                                                                    // from both lists together, which keeps them
                                                                    // aligned; every later group index then shifts down
                                                                    // by one.
                                                                    peripheralList.remove(groupPosition);
                                                                    groupItemList.remove(groupPosition);

                                                                }
                                                            }
                                                        } else {
                                                            ((NavigationBaseActivity)parentFragment.getActivity()).onLoadingFinished();
                                                            Log.d("beyond", "erro ao deletar IR" + groupPosition);
                                                            Toast.makeText(parentFragment.getContext(), "Ocorreu um erro ao deletar o periférico.", Toast.LENGTH_LONG).show();
                                                        }
                                                        ((NavigationBaseActivity)parentFragment.getActivity()).onLoadingFinished();
                                                        return v;
                                                    }
                                                });
                                            }
                                        })

                                        .negativeText(R.string.cancel)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                        break;
                }
            }
        } else {
            // The delete cell opens the same confirmation dialog as the scene list's delete cell.
            view = configureDeleteCell(view, titleText, iconLeft, groupPosition);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }

        return view;
    }

    //called when the power icon is toggled, to animate the aura feedback
    private void setAuraFadeTimer(final ImageView aura, final Peripheral peripheral) {
        // The thread only posts one runnable to the UI thread, so every view and animation call
        // below runs on the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                synchronized (this) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            //create all animations to be used
                            final Animation fadeOut = AnimationUtils.loadAnimation(
                                    activity, R.anim.fade_out);

                            final Animation fadeIn = AnimationUtils.loadAnimation(activity,
                                    R.anim.fade_in);

                            final Animation fastFadeIn = AnimationUtils.loadAnimation(
                                    activity, R.anim.fade_in_instant);

                            // A one-element array lets the anonymous listener count finished
                            // animations, as it cannot reassign a captured local.
                            final int[] animationNumber = new int[]{0};
                            Animation.AnimationListener listener = new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    aura.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The same listener serves all three animations and shares the
                                    // count. With the state off, only the first end assigns
                                    // fadeOut; with the state on, the aura image is cleared to
                                    // transparent, and every end hides the aura.
                                    animationNumber[0]++;
                                    if ((!peripheral.getState() && animationNumber[0] == 1)) {
                                        aura.setAnimation(fadeOut);
                                    } else if (peripheral.getState()) {
                                        aura.setImageResource(R.color.transparent);
                                    }
                                    aura.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            };

                            fadeIn.setAnimationListener(listener);
                            fadeOut.setAnimationListener(listener);
                            fastFadeIn.setAnimationListener(listener);

                            //resetting aura to be animated again
                            aura.clearAnimation();
                            // clearAnimation stops any fade still running from an earlier tap, so
                            // quick repeated taps each start from a visible aura.
                            aura.setVisibility(View.VISIBLE);

                            // Turning on uses the normal fade-in, and turning off uses the instant
                            // one before the listener takes over.
                            if (peripheral.getState()) {
                                aura.setImageResource(R.drawable.peripheral_icon_aura);
                                aura.setAnimation(fadeIn);
                            } else {
                                aura.setImageResource(R.drawable.peripheral_icon_aura);
                                aura.setAnimation(fastFadeIn);
                            }
                        }
                    });

                }
            }
        };
        //start the thread
        thread.start();
    }

    /**
     * Método para decidir qual comando IR deve ser enviado pelo aplicativo.
     *
     * @param groupPosition Posição do periférico na lista
     * @param context          View Context Base
     */
    private void sendAcToggle(int groupPosition, Context context) {
        Peripheral peripheral = peripheralList.get(groupPosition);

        // Starts from "OFF", so a device that is currently on only gets the OFF code. A device
        // that is off gets "ON" and then its mode command, for example "24_" plus the mode string
        // at 24 degrees.
        String command = "OFF";
        if (!peripheral.getState()) {

            IRCommand ircommand = peripheral.getAirConditionerCommands().get("ON");
            if (ircommand != null) {
                peripheral.publishOnIrPeripheral(ircommand.getCode(), context);
            }

            // Verificando se o AC está em modo fan ou dry, que não têm opção de temperatura
            if (peripheral.getMode().equals(Peripheral.FAN_2)) {
                command = "FAN";
            } else if (peripheral.getMode().equals(Peripheral.DRY)) {
                command = "DRY";
            } else {
                command = peripheral.getTemperature().toString() + "_" + peripheral.getModeAsString();
            }
        }

        // Missing entries are skipped, so with no stored command nothing is published for that
        // step.
        IRCommand ir = peripheral.getAirConditionerCommands().get(command);
        if (ir != null) {
            peripheral.publishOnIrPeripheral(ir.getCode(), context);
        }
    }

    private View configureDefaultPeripheral(View view, TextView titleText, ImageView iconLeft, int groupPosition) {
        // Needs a peripheral at groupPosition, because the aura receiver is registered for it.
        groupItem = getGroup(groupPosition);

        // Setando o aura do periférico ao redor do botao de on/off para obter feedback
        aura = view.findViewById(R.id.iconaura_listdetail);
        // Registers this row's aura receiver and sets the aura's first visibility from the stored
        // state.
        checkPeripheralState(aura, peripheralList.get(groupPosition));

        iconLeft.setImageResource(groupItem.getLeftIconResource());
        titleText.setText(groupItem.getTitle());

        // The group's background value is applied as a colour here, while the delete and edit
        // cells apply it as a background resource.
        view.setBackgroundColor(groupItem.getBackgroundResource());

        return view;
    }

    private View configureDeleteCell(View view, TextView titleText, ImageView iconLeft, int groupPosition) {

        // Delete cell: the title moves to title_delete, and both the normal title and the left
        // icon are hidden.
        groupItem = getGroup(groupPosition);
        TextView deleteTitle = view.findViewById(R.id.title_delete);
        deleteTitle.setVisibility(View.VISIBLE);
        deleteTitle.setText(groupItem.getTitle());
        view.setBackgroundResource(groupItem.getBackgroundResource());
        TextView titleDetail = view.findViewById(R.id.title_listdetail);
        titleDetail.setVisibility(View.GONE);
        ImageView left = view.findViewById(R.id.iconLeft_listdetail);
        left.setVisibility(View.GONE);
        return view;
    }

    private View configureEditCell(View view, TextView titleText, ImageView iconLeft, int groupPosition) {

        // Edit cell: laid out like the delete cell, except that the left icon stays visible and
        // shows the group's icon.
        groupItem = getGroup(groupPosition);
        TextView deleteTitle = view.findViewById(R.id.title_delete);
        deleteTitle.setVisibility(View.VISIBLE);
        deleteTitle.setText(groupItem.getTitle());
        view.setBackgroundResource(groupItem.getBackgroundResource());
        TextView titleDetail = view.findViewById(R.id.title_listdetail);
        titleDetail.setVisibility(View.GONE);
        ImageView left = view.findViewById(R.id.iconLeft_listdetail);
        left.setImageResource(groupItem.getLeftIconResource());
        return view;
    }
}
