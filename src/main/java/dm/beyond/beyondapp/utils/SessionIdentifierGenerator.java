package dm.beyond.beyondapp.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random suffixes for MQTT client ids, so that every client connects under its own id.
 */
public class SessionIdentifierGenerator {

    private static final SecureRandom random = new SecureRandom();

    /**
     * 55 random bits written in base 32, at most 11 characters, so that with a 12-character prefix
     * such as "MQTTManager-" the id stays within the 23 characters MQTT 3.1 allows.
     */
    public static String nextSessionId() {
        return new BigInteger(55, random).toString(32);
    }
}
