/*
 * Lists the IR commands that have icons. Each constant holds the lowercase suffix that
 * Helper.getIRIconsResourceId appends to ir_command_ to find the drawable.
 */
package dm.beyond.beyondapp.utils;

public enum IRCommandIcons {
    BACK("back"),
    BLIND_DOWN("blind_down"),
    BLIND_HALF("blind_half"),
    BLIND_UP("blind_up"),
    BLUE("blue"),
    CHANNEL_DOWN("channel_down"),
    CHANNEL_UP("channel_up"),
    CLOSE("close"),
    DOWN("down"),
    DVD("dvd"),
    EJECT("eject"),
    ENTER("enter"),
    EXIT("exit"),
    FWD("fwd"),
    GARAGE_CLOSED("garage_closed"),
    /**
     * The suffix is garage_open, not garage_opened, so the constant name cannot be used to build
     * the resource name.
     */
    GARAGE_OPENED("garage_open"),
    GREEN("green"),
    INFO("info"),
    INPUT("input"),
    LEFT("left"),
    LOCKED("locked"),
    MENU("menu"),
    MUTE("mute"),
    NETFLIX("netflix"),
    OPEN("open"),
    PAUSE("pause"),
    POWER("power"),
    POWER_OFF("power_off"),
    POWER_ON("power_on"),
    RED("red"),
    REMOTE1("remote1"),
    REMOTE2("remote2"),
    RETURN("return"),
    RIGHT("right"),
    SEARCH("search"),
    SLEEP("sleep"),
    SOUND_MODE("sound_mode"),
    SOURCE("source"),
    STOP("stop"),
    SUBTITLE("subtitle"),
    UNLOCKED("unlocked"),
    UP("up"),
    VOLUME_DOWN("volume_down"),
    VOLUME_UP("volume_up"),
    YELLOW("yellow");

    private final String irCommandName;

    IRCommandIcons(String irCommandName) {
        this.irCommandName = irCommandName;
    }

    /**
     * Use this instead of name(), which gives the uppercase constant such as VOLUME_UP rather than
     * volume_up.
     */
    public String irCommandName() { return irCommandName; }
}
