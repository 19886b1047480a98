/*
 * Builds and drives a left sliding navigation menu around a given Activity and tracks which menu
 * entry is highlighted. The Activity constructor creates the SlidingMenu, attaches it to the
 * activity and inflates the menu layout. The other methods open, close, lock or label the menu,
 * and onItemSelected colors the new entry's row and restores the gray of the previous one. The
 * no-argument constructor leaves menu null, so each method that uses it needs the Activity
 * constructor.
 */
package dm.beyond.beyondapp.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import dm.beyond.beyondapp.R;

public class MenuAdapter extends AppCompatActivity{
    SlidingMenu menu = null;
    /**
     * Starts as ROOM in both constructors, so the first selection greys the room entry.
     */
    MenuItem currentSelectedItem;

    public MenuAdapter() {
        currentSelectedItem = MenuItem.ROOM;
    }

    public enum MenuItem {
        PLACE,
        SCENE,
        ROOM,
        SCHEDULE,
        SETTINGS
    }

    public MenuAdapter(final Activity context){

        this.currentSelectedItem = MenuItem.ROOM;

        // Configura o menu de navegação
        menu = new SlidingMenu(context);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width_menu);
        menu.setShadowDrawable(R.drawable.shadow180);
        menu.setBehindOffsetRes(R.dimen.menu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(context, SlidingMenu.SLIDING_CONTENT, true);
        // The menu layout is inflated here, and setPlaceName and the selection methods find their
        // views through getMenu, so they work only after this.
        menu.setMenu(R.layout.menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
    }

    public void showMenu(){
        menu.showMenu();
    }

    public boolean isOpen(){
        return menu.isMenuShowing();
    }

    public void lock(boolean trigger){
        // Passing true disables sliding, so the user can no longer swipe the menu open; false
        // re-enables it.
        menu.setSlidingEnabled(!trigger);
    }

    public void close() {
        // toggle flips the state, so calling this while the menu is closed opens it; check isOpen
        // first when that matters.
        menu.toggle();
    }

    public void setPlaceName(String placeName) {
        final TextView btnLocal = menu.getMenu().findViewById(R.id.textPlace);
        btnLocal.setText(placeName);
    }

    public void onItemSelected(MenuItem item) {

        // The new entry is highlighted before the old one is greyed. currentSelectedItem is
        // updated last so unselectItem still receives the old value.
        setSelectedItem(item);
        unselectItem(currentSelectedItem);
        currentSelectedItem = item;

    }

    private void unselectItem(MenuItem currentSelectedItem) {
        RelativeLayout selectedBtnPlace = null;

        // Each MenuItem constant has a case here, so the null check below guards only a row that
        // findViewById cannot find.
        switch (currentSelectedItem){
            case PLACE:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuLocal);
                break;
            case ROOM:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuRoom);
                break;
            case SCENE:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuMoments);
                break;
            case SCHEDULE:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuScheduledScene);
                break;
            case SETTINGS:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuConfig);
                break;
        }

        if (selectedBtnPlace == null) {
            Log.d("Menu", "No menu item entered");
            return;
        }

        // Colors are resolved through the menu view's context.
        Context context = menu.getContext();
        if (context == null) {
            Log.d("Menu", "No context entered");
            return;
        }
        selectedBtnPlace.setBackgroundColor(context.getResources().getColor(R.color.graySettings));
    }

    private void setSelectedItem(MenuItem item) {
        RelativeLayout selectedBtnPlace = null;

        switch (item){
            case PLACE:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuLocal);
                break;
            case ROOM:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuRoom);
                break;
            case SCENE:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuMoments);
                break;
            case SCHEDULE:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuScheduledScene);
                break;
            case SETTINGS:
                selectedBtnPlace = menu.getMenu().findViewById(R.id.menuConfig);
                break;
        }

        if (selectedBtnPlace == null) {
            Log.d("Menu", "No menu item entered");
            return;
        }

        Context context = menu.getContext();
        if (context == null) {
            Log.d("Menu", "No context entered");
            return;
        }

        // Uses menu_selected for the highlight, while unselectItem restores graySettings.
        selectedBtnPlace.setBackgroundColor(context.getResources().getColor(R.color.menu_selected));
    }
}
