/*
 * Fills a grid of IR command cells and decides what tapping, pressing, long-pressing and dropping
 * onto each cell does. getView rebinds a cell's name, icon and press animation, then attaches
 * click behavior chosen by actionListenersCode. In the default mode a click sends the command
 * through the Peripheral or opens the commands screen; the edit and new-command modes hand the
 * command to mListener instead. In edit mode cells also become drag sources, and a drop asks
 * parentFragment to swap two commands. setActionListenersCode must be called before cells are
 * bound to affect them, since only getView reads the code.
 */
package dm.beyond.beyondapp.custom;

import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.IRCommandsFragment;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.AnimationHelper;
import dm.beyond.beyondapp.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class CustomIRGridViewAdapter extends BaseAdapter {

    //to choose the action to take when the command is pressed
    public static final int DEFAULT_ACTION_LISTENERS = 1;
    public static final int EDIT_COMMAND_ACTION_LISTENERS = 2;
    public static final int NEW_COMMAND_ACTION_LISTENERS = 3;
    Context context;
    private LayoutInflater inflater;
    private AppCompatActivity activity;
    private List<GridViewIRItem> items = new ArrayList<>();
    /**
     * Null when the parentFragment constructor is used, and then the edit and new-command modes
     * attach no click listener.
     */
    public CustomIRGridViewAdapterListener mListener;
    /**
     * Set only by the second constructor; when true, cells also start a drag on long press.
     */
    private boolean isEditMode = false;
    /**
     * -1 matches no mode constant, so until setActionListenersCode is called, cells get the
     * default listeners.
     */
    private int actionListenersCode = -1;
    private Peripheral peripheral;
    /**
     * Set only by the second constructor. Whether it is null decides if tapping the 'all' cell
     * opens a new commands screen and if a long press can start a drag.
     */
    private IRCommandsFragment parentFragment;

    // LISTENER INTERFACE
    public interface CustomIRGridViewAdapterListener {
        void onCommandSelected(IRCommand selectedIRCommand);
    }

    /**
     * Constructor for picking a command: once EDIT or NEW mode is selected, a click reports the
     * command to mListener. parentFragment stays null and edit mode stays off.
     */
    public CustomIRGridViewAdapter(Context context, List<GridViewIRItem> items, Peripheral peripheral, AppCompatActivity activity, CustomIRGridViewAdapterListener mListener) {
        this.activity = activity;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.peripheral = peripheral;
        this.mListener = mListener;
    }

    /**
     * Constructor for use inside the commands screen. Clicks use the default publish behavior, and
     * isEditMode turns on drag-and-drop reordering through parentFragment.
     */
    public CustomIRGridViewAdapter(Context context, List<GridViewIRItem> items, Peripheral peripheral, AppCompatActivity activity, IRCommandsFragment parentFragment, boolean isEditMode) {
        this.activity = activity;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.peripheral = peripheral;
        this.parentFragment = parentFragment;
        this.isEditMode = isEditMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final GridViewIRItem item = items.get(position);

        if (view == null) {

            view = inflater.inflate(R.layout.fragment_ir_gridview_item, parent, false);

            // since we are using the native adaper we have to maintain the findviewbyid method
            view.setTag(R.id.command_item, view.findViewById(R.id.command_item));
            view.setTag(R.id.command_name, view.findViewById(R.id.command_name));
            view.setTag(R.id.gridView_ir_layout, view.findViewById(R.id.gridView_ir_layout));

            // This plain tag is only set when a cell is inflated, so a recycled cell keeps the
            // name of the item it was first created for.
            view.setTag(item.getName());

        }
        // Child views come from the keyed tags stored at inflation, so the hierarchy is not
        // searched on each bind.
        TextView viewName = (TextView) view.getTag(R.id.command_name);
        ImageView viewIcon = (ImageView) view.getTag(R.id.command_item);
        final LinearLayout viewLayout = (LinearLayout) view.getTag(R.id.gridView_ir_layout);

        //in case different action listeners are setted erease each one of them
        viewLayout.setOnClickListener(null);
        viewLayout.setOnTouchListener(null);
        viewLayout.setOnDragListener(null);
        viewLayout.setOnLongClickListener(null);

        // The name 'void', in any letter case, marks a placeholder. It is hidden with INVISIBLE
        // rather than GONE, so the cell keeps its space in the grid.
        if (item.getName() != null && (!item.getName().equalsIgnoreCase("void"))) {
            viewName.setText(item.getName());
            viewName.setVisibility(View.VISIBLE);
        } else {
            viewName.setVisibility(View.INVISIBLE);
        }


        // An icon id of 0 means no icon: the 'void' icon resource is still loaded but kept
        // invisible.
        if (item.getIcon() == 0) {

            int iconResource;
            iconResource = Helper.getIRIconsResourceId(activity.getResources(), "void", activity);

            viewIcon.setImageResource(iconResource);
            viewIcon.setVisibility(View.INVISIBLE);

        } else {
            viewIcon.setImageResource(item.getIcon());
            viewIcon.setVisibility(View.VISIBLE);

        }

        final double sizeToAnim;
        final View viewToAnimate;
        // Only cells with a non-empty code get the press animation. The icon zooms by the 0.25
        // size when it is visible; otherwise the name zooms by 0.15.
        if (item.getCode() != null && (!item.getCode().equals(""))) {
            if (viewIcon.getVisibility() == View.VISIBLE) {
                viewToAnimate = viewIcon;
                sizeToAnim = 0.25;
            } else {
                viewToAnimate = viewName;
                sizeToAnim = 0.15;
            }
            viewLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // A cancelled gesture, such as a touch taken over by a scrolling parent, must
                    // shrink the view back, or it would stay zoomed in.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        animateOut(viewToAnimate, sizeToAnim);
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        animateIn(viewToAnimate, sizeToAnim);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        animateOut(viewToAnimate, sizeToAnim);
                    }

                    // Returning false leaves the event unconsumed, so the click, long-click and
                    // drag handling still run.
                    return false;
                }
            });
        }

        Log.i("beyond", "Current actionListener code: " + actionListenersCode);
        // The edit and new-command modes attach a click listener only when mListener exists;
        // otherwise the cell keeps just the touch animation.
        switch (actionListenersCode) {
            case DEFAULT_ACTION_LISTENERS:
                setDefaultActionListeners(viewLayout, item);
                break;
            case EDIT_COMMAND_ACTION_LISTENERS:
                if (mListener != null)
                    setEditCommandActionListeners(viewLayout, item);
                break;
            case NEW_COMMAND_ACTION_LISTENERS:
                if (mListener != null)
                    setNewCommandActionListener(viewLayout, item);
                break;
            default:
                setDefaultActionListeners(viewLayout, item);
                break;
        }
        return view;
    }

    /**
     * A tap reports the cell's command to mListener.
     */
    private void setNewCommandActionListener(final LinearLayout viewLayout, final GridViewIRItem item) {
        viewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCommandSelected(item.getCommand());
            }
        });
    }

    /**
     * Same click behavior as the new-command mode: the selected command goes to mListener.
     */
    private void setEditCommandActionListeners(final LinearLayout viewLayout, final GridViewIRItem item) {
        viewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCommandSelected(item.getCommand());
            }
        });
    }

    /**
     * Attaches publish-on-click, an optional long-press drag start, and the drop handling that
     * reorders commands.
     */
    private void setDefaultActionListeners(final LinearLayout viewLayout, final GridViewIRItem item) {
        viewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the 'all' cell opens the commands screen only when parentFragment is
                // null, that is, when this adapter is not already inside that screen.
                if (item.getCode().equals("all")) {
                    // switch fragment
                    if (parentFragment == null) {
                        switchToIrCommandsFragment();
                    }
                } else {
                    // check if it is void if it is nothing is done
                    if (item.getCode().isEmpty() || item.getCode().equals("void"))
                        return;
                    // The command's state is recorded on the peripheral before its code is
                    // published, using the clicked view's context.
                    peripheral.setIrCommandState(item.getCommand());
                    peripheral.publishOnPeripheral(item.getCode(), v.getContext());
                }
            }
        });
        // A drag can only start in edit mode and from a real command. Cells coded 'all' or empty,
        // and adapters without parentFragment, never start one.
        if (isEditMode) {
            viewLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!item.getCode().equals("all") && !item.getCode().equals("")) {
                        if (parentFragment != null) {
                            ClipData data = ClipData.newPlainText("", "");
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(viewLayout);
                            // The dragged GridViewIRItem travels as the local state, so the drop
                            // handler can tell which command moved; the clip data itself is empty.
                            viewLayout.startDrag(data, shadowBuilder, item, 0);
                        }
                    }
                    return false;
                }
            });

            // In edit mode the layout's plain tag is set to the command name.
            viewLayout.setTag(item.getName());
        }
        // Every cell is a drop target, whether or not edit mode is on.
        viewLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Returning true keeps this view receiving the rest of the drag's events; only
                // ACTION_DRAG_LOCATION returns false.
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        return false;
                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    case DragEvent.ACTION_DROP:
                        // swap the dragged command with the one it was dropped on
                        GridViewIRItem itemToChange = (GridViewIRItem) event.getLocalState();
                        // Dropping a cell on itself, or onto the 'all' cell, changes nothing.
                        // Otherwise the dragged item and the target item are passed, in that
                        // order, to parentFragment.
                        if (itemToChange != item && !item.getCode().equals("all")) {
                            Log.i("drag", "Item " + itemToChange.getName() + " droped above " + item.getName());
                            parentFragment.changeCommandsPosition(itemToChange, item);
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Zooms the view in and vibrates for 25 ms; the empty AnimationListener ignores when the
     * animation finishes.
     */
    private void animateIn(View viewToAnimate, double size) {
        AnimationHelper animationHelper = new AnimationHelper(new AnimationHelper.AnimationListener() {
            @Override
            public void animationFinished() {

            }
        });
        // Exact comparison with 0.25 works because getView only ever passes the literals 0.25 or
        // 0.15.
        if (size == 0.25)
            animationHelper.zoomIn25(activity, viewToAnimate);
        else
            animationHelper.zoomIn15(activity, viewToAnimate);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(25);
    }

    /**
     * Mirrors animateIn: it zooms back out by the same amount and vibrates again, so a press and
     * release give two 25 ms pulses.
     */
    private void animateOut(View viewToAnimate, double size) {
        AnimationHelper animationHelper = new AnimationHelper(new AnimationHelper.AnimationListener() {
            @Override
            public void animationFinished() {

            }
        });
        if (size == 0.25)
            animationHelper.zoomOut25(activity, viewToAnimate);
        else
            animationHelper.zoomOut15(activity, viewToAnimate);


        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(25);

    }

    /**
     * Takes one of the three ACTION_LISTENERS constants; any other value behaves like the default.
     * Cells already drawn keep their old listeners until they are bound again, for example after
     * notifyDataSetChanged.
     */
    public void setActionListenersCode(int actionCode) {
        actionListenersCode = actionCode;
    }

    /**
     * Replaces the view_content container with a new IRCommandsFragment for this peripheral. The
     * transaction goes on the back stack under 'customIRGridViewAdapter', so Back returns to this
     * grid.
     */
    private void switchToIrCommandsFragment() {
        IRCommandsFragment iRCommandsFragment = IRCommandsFragment.newInstance(peripheral);
        Bundle args = new Bundle();
        args.putBoolean("isEditMode", true);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack("customIRGridViewAdapter");
        fragmentTransaction.replace(R.id.view_content, iRCommandsFragment, "iRCommandsFragment");
        fragmentTransaction.commit();
    }

    /**
     * Returns the same list the adapter reads from, so changes made to it show once the adapter is
     * refreshed.
     */
    public List<GridViewIRItem> getItems() {
        return items;
    }
}
