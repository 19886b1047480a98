/*
 * Base for one row of a scene's peripheral list. A row carries an int type code and knows how to
 * fill a view holder through onBind.
 */
package dm.beyond.beyondapp.custom.items;

public abstract class SceneItem {

    /**
     * The shown subclasses set this field in their constructors to one of the constants below.
     */
    protected int type;

    public static final int TYPE_PERIPHERAL = 0;
    public static final int TYPE_MACRO = 1;
    public static final int TYPE_DIMMER = 2;
    public static final int TYPE_WALLSOCKET = 3;
    public static final int TYPE_EDIT_MACRO = 3;
    public static final int TYPE_EDIT_PERIPHERAL = 3;
    public static final int TYPE_CURTAIN = 4;
    public static final int TYPE_CUSTOM = 5;
    public static final int TYPE_AIR_CONDITIONER = 6;
    public static final int TYPE_DELETE = 7;


    /**
     * Each shown subclass casts the holder to its own holder class. A holder of another class
     * therefore throws ClassCastException.
     */
    public abstract void onBind(ScenePeripheralsAdapter.ViewHolder holder);

}
