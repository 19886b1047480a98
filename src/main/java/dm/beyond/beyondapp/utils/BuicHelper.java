package dm.beyond.beyondapp.utils;

/**
 * Conversions of a BUIC (the device serial that Device.serialNumber and Peripheral.socketAddress
 * hold).
 */
public class BuicHelper {

    /**
     * The device's address as a number, as the macro JSON carries it: the BUIC without its last
     * character (the part the MQTT topics name the device by) read as hexadecimal. For example
     * "1A2B3C" gives 0x1A2B3 = 107187. Only the lowest 32 bits are kept.
     */
    public static int getHexa(String buic) {
        return (int) Long.parseLong(buic.substring(0, buic.length() - 1), 16);
    }
}
