/*
 * Enumerates the kinds of peripheral the app knows, and pairs each one with a fixed identifier
 * string and a localized display label. The constructor sets the identifier once and
 * peripheralTypeName() returns it. getName asks a private switch for the constant's string
 * resource and resolves it through the caller's Context. The two paths are independent: the
 * identifier is never localized, and the label is not derived from the identifier. The only state
 * is the immutable per-constant field, so the methods need no call order.
 */
package dm.beyond.beyondapp.utils;

import android.content.Context;

import dm.beyond.beyondapp.R;

public enum PeripheralTypes {

    /**
     * Each constant passes its own identifier, and its case does not always match the constant's
     * name: CabinetLighting carries "Cabinetlighting" and Motorpool carries "MotorPool".
     * Enum.valueOf on an identifier string therefore fails for such constants, so any lookup by
     * identifier has to compare against peripheralTypeName() with equals, which is case sensitive.
     */
    BigLamp("BigLamp"),
    CabinetLighting("Cabinetlighting"),
    Chandelier("Chandelier"),
    FluorescentLamp("FluorescentLamp"),
    Lamp("Lamp"),
    LedLamp("LedLamp"),
    Molding("Molding"),
    PostGarden("Postgarden"),
    Sconce("Sconce"),
    SmallLamp("SmallLamp"),
    Spot("Spot"),
    Spotlight("Spotlight"),
    Switch("Switch"),
    AirConditioner("Airconditioner"),
    Bathtube("Bathtube"),
    Blender("Blender"),
    CableTV("Cabletv"),
    CoffeeMachine("Coffeemachine"),
    Computer("Computer"),
    Cooker("Cooker"),
    Curtain("Curtain"),
    DishWasher("Dishwasher"),
    DoubleRefrigerator("Doublerefrigerator"),
    Drill("Drill"),
    Dryer("Dryer"),
    DVD("Dvd"),
    ElectricOven("Eletricoven"),
    Fan("Fan"),
    GarageDoorRaising("GarageDoorRaising"),
    GarageGate("GarageGate"),
    Grill("Grill"),
    Iron("Iron"),
    Irrigation("Irrigation"),
    MediaCenter("MediaCenter"),
    Microwave("Microwave"),
    MiniCellar("Minicellar"),
    Motorpool("MotorPool"),
    Notebook("Notebook"),
    Playstation("Playstation"),
    Projector("Projector"),
    Refrigerator("Refrigerator"),
    Shaver("Shaver"),
    Shower("Shower"),
    Shutter("Shutter"),
    SoundSystem("SoundSystem"),
    TableLamp("TableLamp"),
    Television("Television"),
    Toaster("Toaster"),
    Toolbox("ToolBox"),
    Treadmills("TreadMills"),
    VideoGame("VideoGame"),
    Wallsocket("WallSocket"),
    Washer("Washer"),
    WineCask("Winecask"),
    Xbox("Xbox");

    /**
     * Identifier fixed at construction; being final, each constant keeps the same string for the
     * life of the process.
     */
    private final String peripheralTypeName;

    PeripheralTypes(String peripheralTypeName)
    {
        this.peripheralTypeName = peripheralTypeName;
    }

    /**
     * Resolves the resource id through the given Context at call time, so the text follows that
     * Context's current configuration; a null context raises NullPointerException before any
     * lookup. Example: Spot.getName(ctx) looks up R.string.peripheral_type_spot and returns
     * whatever text that resource holds for ctx's locale.
     */
    public String getName(Context context) {
        return context.getString(getReadableResource());
    }

    /**
     * Maps this constant to a string resource id, with one case per constant. The cases are
     * ordered differently from the declarations above, so adding a constant means adding both an
     * enum entry and a matching case here.
     */
    private int getReadableResource()
    {
        switch (this){
            case AirConditioner:
                return R.string.peripheral_type_air_conditioner;
            case Bathtube:
                return R.string.peripheral_type_bathtube;
            case BigLamp:
                return R.string.peripheral_type_big_lamp;
            case Blender:
                return R.string.peripheral_type_blender;
            case CabinetLighting:
                return R.string.peripheral_type_cabinet_lighting;
            case Chandelier:
               return R.string.peripheral_type_chandelier;
            case CoffeeMachine:
                return R.string.peripheral_type_coffee_machine;
            case Computer:
                return R.string.peripheral_type_computer;
            case Cooker:
                return R.string.peripheral_type_cooker;
            case Curtain:
                return R.string.peripheral_type_curtain;
            case DishWasher:
                return R.string.peripheral_type_dishwasher;
            case DoubleRefrigerator:
                return R.string.peripheral_type_double_refrigerator;
            case Drill:
                return R.string.peripheral_type_drill;
            case Dryer:
                return R.string.peripheral_type_dryer;
            case DVD:
                return R.string.peripheral_type_dvd;
            case ElectricOven:
                return R.string.peripheral_type_eletric_oven;
            case Fan:
                return R.string.peripheral_type_fan;
            case FluorescentLamp:
                return R.string.peripheral_type_fluorescent_lamp;
            case GarageDoorRaising:
                return R.string.peripheral_type_garage_door_raising;
            case GarageGate:
                return R.string.peripheral_type_garage_gate;
            case Grill:
                return R.string.peripheral_type_grill;
            case Iron:
                return R.string.peripheral_type_iron;
            case Irrigation:
                return R.string.peripheral_type_irrigation;
            case Lamp:
                return R.string.peripheral_type_lamp;
            case LedLamp:
                return R.string.peripheral_type_led_lamp;
            case MediaCenter:
                return R.string.peripheral_type_media_center;
            case Microwave:
                return R.string.peripheral_type_microwave;
            case MiniCellar:
                return R.string.peripheral_type_mini_cellar;
            case Molding:
                return R.string.peripheral_type_molding;
            case Motorpool:
                return R.string.peripheral_type_motor_pool;
            case Notebook:
                return R.string.peripheral_type_notebook;
            case Playstation:
                return R.string.peripheral_type_playstation;
            case PostGarden:
                return R.string.peripheral_type_post_garden;
            case Projector:
                return R.string.peripheral_type_projector;
            case Refrigerator:
                return R.string.peripheral_type_refrigerator;
            case Sconce:
                return R.string.peripheral_type_sconce;
            case Shaver:
                return R.string.peripheral_type_shaver;
            case Shower:
                return R.string.peripheral_type_shower;
            case Shutter:
                return R.string.peripheral_type_shutter;
            case SmallLamp:
               return R.string.peripheral_type_small_lamp;
            case SoundSystem:
                return R.string.peripheral_type_sound_system;
            case Spot:
                return R.string.peripheral_type_spot;
            case Spotlight:
                return R.string.peripheral_type_spotlight;
            case Switch:
                return R.string.peripheral_type_switch;
            case TableLamp:
                return R.string.peripheral_type_table_lamp;
            case Television:
                return R.string.peripheral_type_television;
            case Toaster:
                return R.string.peripheral_type_toaster;
            case Toolbox:
                return R.string.peripheral_type_toolbox;
            case Treadmills:
                return R.string.peripheral_type_threadmills;
            case VideoGame:
               return R.string.peripheral_type_video_game;
            case Wallsocket:
                return R.string.peripheral_type_wallsocket;
            case Washer:
                return R.string.peripheral_type_washer;
            case WineCask:
                return R.string.peripheral_type_wine_cask;
            case Xbox:
                return R.string.peripheral_type_xbox;
            case CableTV:
                return R.string.peripheral_type_cable_tv;
            // Every constant declared above has its own case, so only a constant added without one
            // would reach this branch; 0 is not a valid resource id, and getName would then fail
            // with Resources.NotFoundException from getString.
            default:
                return 0;
        }
    }

    /**
     * Returns the constructor-supplied identifier, unlocalized and with the exact casing given in
     * the constant list.
     */
    public String peripheralTypeName() {
        return peripheralTypeName;
    }
}
