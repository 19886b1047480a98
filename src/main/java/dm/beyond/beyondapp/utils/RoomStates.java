/*
 * Two room states, ON and OFF, each carrying the lowercase string returned by stateName().
 */
package dm.beyond.beyondapp.utils;

public enum RoomStates {

    ON("on"),
    OFF("off");

    RoomStates(String stateName) {
        this.stateName = stateName;
    }

    private final String stateName;

    public String stateName(){
        return stateName;
    }
}
