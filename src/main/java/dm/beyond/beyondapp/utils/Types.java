/*
 * Enumerates place and scene types, giving each an identifier string, a localized label and a
 * display color. getName returns the identifier passed to the constructor. getReadableName
 * resolves a string resource chosen by one private switch, and getColor parses a hex string chosen
 * by a second private switch into an Android color int. Both switches fall back to a default for
 * constants without a case, GENERIC among them, so every constant has a label and a color. Nothing
 * changes after construction, so the methods need no call order.
 */
package dm.beyond.beyondapp.utils;

import android.content.Context;
import android.graphics.Color;

import dm.beyond.beyondapp.R;

public enum Types {

    /**
     * Identifiers differ from the constant names in case, e.g. LIVINGROOM carries "LivingRoom" and
     * TVROOM carries "TVRoom". Types.valueOf therefore cannot parse an identifier, and code
     * comparing identifiers must use getName().
     */
    AWAY("Away"),
    BAR("Bar"),
    BALCONY("Balcony"),
    BARBECUE("Barbecue"),
    BASEMENT("Basement"),
    BATHROOM("Bathroom"),
    BATHROOMSOCIAL("BathroomSocial"),
    BEDROOMBABYBOY("BedroomBabyBoy"),
    BEDROOMBABYGIRL("BedroomBabyGirl"),
    BEDROOMBOY1("BedroomBoy1"),
    BEDROOMBOY2("BedroomBoy2"),
    BEDROOMCOUPLE("BedroomCouple"),
    BEDROOMGIRL1("BedroomGirl1"),
    BEDROOMGIRL2("BedroomGirl2"),
    BEDROOMTWIN("BedroomTwin"),
    CINEMA("Cinema"),
    COLDDAYS("ColdDays"),
    CELLAR("Cellar"),
    CORRIDOR("Corridor"),
    DAY("Day"),
    FAMILYLUNCH("FamilyLunch"),
    GAME("Game"),
    GENERIC("Generic"),
    HOTDAYS("HotDays"),
    LECTURE("Lecture"),
    MUTE("Mute"),
    NIGHT("Night"),
    PARTY("Party"),
    PRESENTATION("Presentation"),
    RELAX("Relax"),
    ROMANTICDINNER("RomanticDinner"),
    SEX("Sex"),
    SLEEP("Sleep"),
    SPORT("Sport"),
    ATTIC("Attic"),
    SUNSET("Sunset"),
    VACATION("Vacation"),
    WAKEUP("WakeUp"),
    WORK("Work"),
    DINING("Dining"),
    GAME2("Game2"),
    GARAGE("Garage"),
    GRILL("Grill"),
    GYM("Gym"),
    HALL("Hall"),
    KITCHEN("Kitchen"),
    LAUNDRY("Laundry"),
    LIBRARY("Library"),
    LIVINGROOM("LivingRoom"),
    MEETING("Meeting"),
    OFFICE("Office"),
    PARTY2("Party2"),
    PLAYROOM("PlayRoom"),
    POOL("Pool"),
    SINGLEROOM("SingleRoom"),
    STORE("Store"),
    TVROOM("TVRoom"),
    VERANDA("Veranda"),
    WAREHOUSE("WareHouse"),
    YARD("Yard");


    Types(String name) {
        this.name = name;
    }

    /**
     * This private field shares its name with Enum.name() but does not replace that final method,
     * so LIVINGROOM.name() still returns "LIVINGROOM" while getName() returns "LivingRoom".
     */
    private final String name;

    /**
     * Returns the constructor identifier unchanged and never localized; the localized counterpart
     * is getReadableName.
     */
    public String getName() {
        return name;
    }

    /**
     * Resolves the label through the given Context at call time, so the text follows that
     * Context's locale; GENERIC, and any constant lacking a case, gets R.string.type_generic.
     */
    public String getReadableName(Context context) {
        return context.getString(getReadableResource());
    }

    /**
     * Color.parseColor accepts "#RRGGBB" and returns an opaque ARGB int, e.g. BAR gives "#DF4033"
     * and thus 0xFFDF4033. A string it cannot parse makes it throw IllegalArgumentException, so
     * every hex string below must keep that six-digit form.
     */
    public int getColor() {
        return Color.parseColor(getColorHex());
    }

    /**
     * Has one case per constant except GENERIC, which the default serves. The case order does not
     * follow the declaration order, so check the whole list when adding a constant.
     */
    private int getReadableResource()
    {
        switch (this) {
            case AWAY:
                return R.string.type_away;
            case BAR:
                return R.string.type_bar;
            case BARBECUE:
                return R.string.type_barbecue;
            case CINEMA:
                return R.string.type_cinema;
            case COLDDAYS:
                return R.string.type_colddays;
            case DAY:
                return R.string.type_day;
            case FAMILYLUNCH:
                return R.string.type_familylunch;
            case SUNSET:
                return R.string.type_sunset;
            case HOTDAYS:
                return R.string.type_hotdays;
            case LECTURE:
                return R.string.type_lecture;
            case MUTE:
                return R.string.type_mute;
            case NIGHT:
                return R.string.type_night;
            case PARTY:
                return R.string.type_party;
            case PRESENTATION:
                return R.string.type_presentation;
            case RELAX:
                return R.string.type_relax;
            case ROMANTICDINNER:
                return R.string.type_romanticdinner;
            case SEX:
                return R.string.type_sex;
            case SLEEP:
                return R.string.type_sleep;
            case SPORT:
                return R.string.type_sport;
            case VACATION:
                return R.string.type_vacation;
            case WAKEUP:
                return R.string.type_wakeup;
            case WORK:
                return R.string.type_work;
            case ATTIC:
                return R.string.type_attic;
            case BALCONY:
                return R.string.type_balcony;
            case BASEMENT:
                return R.string.type_basement;
            case BATHROOM:
                return R.string.type_bathroom;
            case GAME:
                return R.string.type_game;
            case BATHROOMSOCIAL:
                return R.string.type_bathroomsocial;
            case BEDROOMBABYBOY:
                return R.string.type_bedroombabyboy;
            case BEDROOMBABYGIRL:
                return R.string.type_bedroombabygirl;
            case BEDROOMBOY1:
                return R.string.type_bedroomboy1;
            case BEDROOMBOY2:
                return R.string.type_bedroomboy2;
            case BEDROOMCOUPLE:
                return R.string.type_bedroomcouple;
            case BEDROOMGIRL1:
                return R.string.type_bedroomgirl1;
            case BEDROOMGIRL2:
                return R.string.type_bedroomgirl2;
            case BEDROOMTWIN:
                return R.string.type_bedroomtwin;
            case CELLAR:
                return R.string.type_cellar;
            case CORRIDOR:
                return R.string.type_corridor;
            case DINING:
                return R.string.type_dining;
            case GAME2:
                return R.string.type_game2;
            case GARAGE:
                return R.string.type_garage;
            case GRILL:
                return R.string.type_grill;
            case GYM:
                return R.string.type_gym;
            case HALL:
                return R.string.type_hall;
            case KITCHEN:
                return R.string.type_kitchen;
            case LAUNDRY:
                return R.string.type_laundry;
            case LIBRARY:
                return R.string.type_library;
            case LIVINGROOM:
                return R.string.type_livingroom;
            case MEETING:
                return R.string.type_meeting;
            case OFFICE:
                return R.string.type_office;
            case PLAYROOM:
                return R.string.type_playroom;
            case PARTY2:
                return R.string.type_party2;
            case POOL:
                return R.string.type_pool;
            case SINGLEROOM:
                return R.string.type_singleroom;
            case STORE:
                return R.string.type_store;
            case TVROOM:
                return R.string.type_tvroom;
            case VERANDA:
                return R.string.type_veranda;
            case WAREHOUSE:
                return R.string.type_warehouse;
            case YARD:
                return R.string.type_yard;
            // Reached by GENERIC, and by any constant added later without its own case; such a
            // constant gets the generic label instead of failing.
            default:
                return R.string.type_generic;
        }
    }

    /**
     * Chooses the color string per constant. Colors are not unique: PARTY, GAME2 and TVROOM all
     * return "#7F4098", and GARAGE and LIBRARY share "#19B769", so a color cannot be mapped back
     * to a single type.
     */
    private String getColorHex() {
        switch (this)
        {
            case AWAY:
                return "#DFDEA9";
            case BAR:
                return "#DF4033";
            case BARBECUE:
                return "#FF6E31";
            case CINEMA:
                return "#3B6269";
            case COLDDAYS:
                return "#4878EB";
            case DAY:
                return "#EDC93A";
            // FAMILYLUNCH has no return of its own and falls through to SUNSET's, so both get
            // "#E2443A"; putting a statement between these two labels would separate them.
            case FAMILYLUNCH:
            case SUNSET:
                return "#E2443A";
            case HOTDAYS:
                return "#EDA52E";
            case LECTURE:
                return "#7451D3";
            case MUTE:
                return "#265DAD";
            case NIGHT:
                return "#32535A";
            case PARTY:
                return "#7F4098";
            case PRESENTATION:
                return "#9A4CB9";
            case RELAX:
                return "#0EE8EF";
            case ROMANTICDINNER:
                return "#B92E49";
            case SEX:
                return "#0382AD";
            case SLEEP:
                return "#7455CF";
            // SPORT falls through to VACATION, so both return "#4DD847".
            case SPORT:
            case VACATION:
                return "#4DD847";
            case WAKEUP:
                return "#D36D29";
            case WORK:
                return "#88BF32";
            case ATTIC:
                return "#3BEAA9";
            case BALCONY:
                return "#38CE5C";
            case BASEMENT:
                return "#3A894E";
            case BATHROOM:
                return "#00BAFA";
            // GAME falls through to BATHROOMSOCIAL and shares "#13C689"; GAME2 is a separate
            // constant with its own case below.
            case GAME:
            case BATHROOMSOCIAL:
                return "#13C689";
            case BEDROOMBABYBOY:
                return "#23C2F9";
            case BEDROOMBABYGIRL:
                return "#FF95B1";
            case BEDROOMBOY1:
                return "#4F7FE8";
            case BEDROOMBOY2:
                return "#38D05B";
            case BEDROOMCOUPLE:
                return "#11AFAD";
            case BEDROOMGIRL1:
                return "#B73D87";
            case BEDROOMGIRL2:
                return "#F9DA4D";
            case BEDROOMTWIN:
                return "#7A56D4";
            case CELLAR:
                return "#C64E6B";
            case CORRIDOR:
                return "#17BAB0";
            case DINING:
                return "#F7B53E";
            case GAME2:
                return "#7F4098";
            case GARAGE:
                return "#19B769";
            case GRILL:
                return "#A9652C";
            case GYM:
                return "#E88830";
            case HALL:
                return "#51E148";
            case KITCHEN:
                return "#D66F2A";
            case LAUNDRY:
                return "#0B97C6";
            case LIBRARY:
                return "#19B769";
            case LIVINGROOM:
                return "#DE563E";
            case MEETING:
                return "#F3AE35";
            case OFFICE:
                return "#D6D29B";
            case PLAYROOM:
                return "#FF95B1";
            case PARTY2:
                return "#B73D87";
            case POOL:
                return "#22C4FE";
            case SINGLEROOM:
                return "#3BE9A9";
            case STORE:
                return "#E7473C";
            case TVROOM:
                return "#7F4098";
            case VERANDA:
                return "#96D538";
            case WAREHOUSE:
                return "#6EBA3E";
            case YARD:
                return "#D2CF9B";
            // Only GENERIC reaches this branch today, which gives it "#33ABF6"; a constant added
            // without a case would silently get the same color.
            default:
                return "#33ABF6";
        }
    }
}
