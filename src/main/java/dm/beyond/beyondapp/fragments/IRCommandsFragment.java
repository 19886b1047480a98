/*
 * Shows an IR peripheral's commands as two grids of tiles, one for favorites and one for the full
 * list, and writes the order of the favorites back to the peripheral when the view goes away. The
 * favorites grid always ends with an extra "all" tile that carries no command. Both grid adapters
 * receive this fragment. changeCommandsPosition swaps two tiles, within one list or across both,
 * and refreshes the grids. When the view is destroyed, updateFavoriteFunctions builds a position
 * map and a padded command list from the favorite tiles. It then saves the peripheral in the
 * background and, on success, reloads the peripheral's full command list.
 */
package dm.beyond.beyondapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ScrollView;

import com.parse.ParseException;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.CustomIRGridViewAdapter;
import dm.beyond.beyondapp.custom.GridViewIRItem;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IRCommandsFragment extends Fragment {

    GridView favoriteCommandsGridView, allCommandsGridView;
    ScrollView view;
    List<GridViewIRItem> favoriteCommands = new ArrayList<>(), allCommands = new ArrayList<>();
    Peripheral irPeripheral;
    CustomIRGridViewAdapter favoriteAdapter, allAdapter;
    /**
     * Read from the "isEditMode" argument in onCreate only when an arguments bundle exists.
     * newInstance sets no bundle, so the value stays true unless a caller adds one; it is passed
     * to both adapters.
     */
    boolean isEditMode = true;

    public static IRCommandsFragment newInstance(Peripheral irPeripheral) {

        IRCommandsFragment fragment = new IRCommandsFragment();
        // The peripheral is kept in a field rather than in the arguments bundle. The populate
        // methods and updateFavoriteFunctions each allow it to be null.
        fragment.setIrPeripheral(irPeripheral);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            isEditMode = getArguments().getBoolean("isEditMode");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        view = (ScrollView) inflater.inflate(R.layout.fragment_ir_commands, container, false);
        favoriteCommandsGridView = view.findViewById(R.id.favorite_commands_gridView);
        allCommandsGridView = view.findViewById(R.id.all_commands_gridView);
        // The grid views must be looked up before this point, because both populate methods set
        // their adapters on them.
        populateFavoriteGridView();
        populateAllGridView();
        setScrollWhenDragListener(view);

        return view;
    }

    private void populateFavoriteGridView() {
        favoriteCommands = new ArrayList<>();
        if(irPeripheral != null && irPeripheral.getFavoriteCommands() != null) {
            for (IRCommand irCommand : irPeripheral.getFavoriteCommands()) {
                String commandCode = irCommand.getCode();
                // A missing code becomes an empty string, so every tile carries a non-null code.
                if (commandCode == null) commandCode = "";
                // The icon is looked up by the lower-cased asset name, so getAssetName must not be
                // null here.
                GridViewIRItem gridViewItem = new GridViewIRItem(Helper.getIRIconsResourceId(getResources(),
                        irCommand.getAssetName().toLowerCase(), getContext()), commandCode, irCommand.getAssetName(), irCommand);
                favoriteCommands.add(gridViewItem);
            }
        }
        // This "all" tile has a null command and is always added after every favorite, so even
        // with no peripheral the grid shows one tile; updateFavoriteFunctions relies on it being
        // last.
        GridViewIRItem gridViewItem = new GridViewIRItem(Helper.getIRIconsResourceId(getResources(),
                "all",
                getContext()),
                "all",
                "TODOS",
                null);
        favoriteCommands.add(gridViewItem);
        favoriteAdapter = new CustomIRGridViewAdapter(getActivity(), favoriteCommands, irPeripheral, (AppCompatActivity) getActivity(), this, isEditMode);
        favoriteCommandsGridView.setAdapter(favoriteAdapter);
    }


    private void populateAllGridView() {
        allCommands = new ArrayList<>();
        if (irPeripheral != null && irPeripheral.getAllIrCommands() != null) {
            for (IRCommand irCommand : irPeripheral.getAllIrCommands()) {
                String commandCode = irCommand.getCode();
                if (commandCode == null) commandCode = "";
                GridViewIRItem gridViewItem = new GridViewIRItem(Helper.getIRIconsResourceId(getResources(),
                        irCommand.getAssetName().toLowerCase(), getContext()), commandCode, irCommand.getAssetName(), irCommand);
                allCommands.add(gridViewItem);
            }
        }
        allAdapter = new CustomIRGridViewAdapter(getActivity(), allCommands, irPeripheral, (AppCompatActivity) getActivity(), this, isEditMode);
        allCommandsGridView.setAdapter(allAdapter);
    }

    /**
     * Each item is looked up with equals, first in favoriteCommands and then in allCommands, and
     * each is put into the other's slot. With fromItem at favorites index 2 and toItem at all
     * index 5, favorites[2] becomes toItem and all[5] becomes fromItem; two items in the same list
     * just trade places. An item found in neither list gives index -1, and List.set then throws.
     */
    public void changeCommandsPosition(GridViewIRItem fromItem, GridViewIRItem toItem) {
        List<GridViewIRItem> fromList;

        int fromItemIndex = favoriteCommands.indexOf(fromItem);
        if (fromItemIndex == -1) {
            fromItemIndex = allCommands.indexOf(fromItem);
            fromList = allCommands;
        }
        else fromList = favoriteCommands;

        List<GridViewIRItem> toList;
        int toItemIndex = favoriteCommands.indexOf(toItem);
        if (toItemIndex == -1) {
            toItemIndex = allCommands.indexOf(toItem);
            toList = allCommands;
        }
        else toList = favoriteCommands;

        fromList.set(fromItemIndex, toItem);
        toList.set(toItemIndex, fromItem);

        favoriteAdapter.notifyDataSetChanged();
        allAdapter.notifyDataSetChanged();
    }

    private void setScrollWhenDragListener(View view) {
        view.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {

                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    // A drag in the bottom fifth scrolls down and a drag in the top fifth scrolls
                    // up, 30 pixels per location event. With a height of 1000, y 850 scrolls down,
                    // y 150 scrolls up and y 500 returns false.
                    if (event.getY() >= 0.8 * IRCommandsFragment.this.view.getHeight()) {
                        IRCommandsFragment.this.view.smoothScrollBy(0, 30);
                        return true;
                    } else if (event.getY() <= 0.2 * IRCommandsFragment.this.view.getHeight()) {
                        IRCommandsFragment.this.view.smoothScrollBy(0, -30);
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * The last favorite tile, the "all" tile, is skipped. Each real command is stored under its
     * index as a string and is also added to the list. A tile without a command adds a blank
     * IRCommand to the list but no map entry, so the map keys keep the grid positions. With four
     * favorites plus "all", listSize is 5, so the list gets 4 entries and then 6 blanks (i = 5 to
     * 10), 10 in all.
     */
    private void updateFavoriteFunctions() {
        HashMap<String, IRCommand> favoriteFunctions = new HashMap<>();
        List<IRCommand> favoriteCommands = new ArrayList<>();

        int listSize = this.favoriteCommands.size();

        for(int i = 0; i < listSize - 1; i++) {
            if(this.favoriteCommands.get(i) != null && this.favoriteCommands.get(i).getCommand() != null) {
                favoriteFunctions.put(String.valueOf(i), this.favoriteCommands.get(i).getCommand());
                favoriteCommands.add(this.favoriteCommands.get(i).getCommand());
            }
            else // Adicionando comandos vazios para indicar a ausência
                favoriteCommands.add(new IRCommand());
        }

        for(int i = listSize; i < 11; i++)  // Preenchendo os espaços restantes com comandos vazios.
            favoriteCommands.add(new IRCommand());

        // Without a peripheral, a new empty one is created, filled and saved anyway.
        if (irPeripheral == null) {
            irPeripheral = new Peripheral();
            Log.e("Peripheral", "No peripheral informed when building IRCommandsFragment");
        }
        irPeripheral.setFavoriteFunctions(favoriteFunctions);
        irPeripheral.setFavoriteCommands(favoriteCommands);

        irPeripheral.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("IR2.0", "IR Peripheral saved successfully");
                    irPeripheral.setAllIrCommands(new ArrayList<IRCommand>()); // Clean the irCommand list before reloading
                    PeripheralStructurePopulator.loadCodeSetCommands(irPeripheral);
                }else{
                    Log.i("IR2.0", "Error on loading peripheral " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    public void setIrPeripheral(Peripheral irPeripheral) {
        this.irPeripheral = irPeripheral;
    }

    @Override
    public void onDestroyView() {
        // This runs before super.onDestroyView, while favoriteCommands still holds the order left
        // by any swaps.
        updateFavoriteFunctions();
        super.onDestroyView();
    }
}
