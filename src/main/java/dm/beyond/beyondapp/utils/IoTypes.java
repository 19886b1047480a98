/*
 * Pairs each IO category with its numeric code, which is kept as a string and read through ioCode.
 */
package dm.beyond.beyondapp.utils;

public enum IoTypes {
    SOCKET("0"),
    PERIPHERALS("1"),
    LAMPS("2"),
    POWERS("3"),
    USERINTERFACE("4"),
    INFRARED("5"),
    ONESENSORS("6"),
    DOTMANAGER("255");

    private final String ioCode;

    IoTypes(String ioCode) {
        this.ioCode = ioCode;
    }

    public String ioCode() { return ioCode; }

}
