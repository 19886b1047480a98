/*
 * Describes each kind of controlled device by a display name, a number, whether it uses RF, and a
 * short name.
 */
package dm.beyond.beyondapp.utils;

import java.io.Serializable;

public enum IrDeviceType implements Serializable {
    /**
     * The numbers jump from 7 to 9, and customRf has the same names as custom, so only the number
     * or the constant tells them apart.
     */
    tv("Televisão", 0, false, "TV"),
    ac("Ar-condicionado", 1, false, "AC"),
    avReceiver("AV Receiver", 2, false, "AV Receiver"),
    discPlayer("Disc Player", 3, false, "Disc Player"),
    mediaStreamer("Media Streamer", 4, false, "Media Streamer"),
    projector("Projector", 5, false, "Projector"),
    setTopBox("Set Top Box", 6, false, "Set Top Box"),
    custom("Custom", 7, false, "Custom"),
    customRf("Custom", 9, true, "Custom"),
    somfy("Somfy", 10, true, "Somfy"),
    dooya("Dooya", 11, true, "Dooya"),
    AC12316("AC123-16", 12, true, "AC123-16"),
    tube("Tube", 13, true, "Tube");

    private final String text;
    private final int number;
    private final boolean isRf;
    private final String readableName;

    /**
     * The first argument becomes readableName and the last becomes text, which deviceName returns,
     * so tv gives Televisão and TV.
     */
    IrDeviceType(String readableName, int number, boolean isRf, String text) {
        this.text = text;
        this.number = number;
        this.isRf = isRf;
        this.readableName = readableName;
    }

    public String deviceName() {
        return text;
    }
    public int deviceNumber() {
        return number;
    }
    public boolean isRf() {
        return isRf;
    }

    public String readableName() {
        return readableName;
    }
}
