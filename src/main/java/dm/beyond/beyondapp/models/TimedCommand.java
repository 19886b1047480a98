/*
 * TimedCommand stores its wait as a millisecond count in the timeout field, alongside an optional
 * IR command, peripheral and text value. The nested Timeout enum lists the twelve allowed waits in
 * a fixed order, and that order is the shared index. getTimeoutPosition turns a stored millisecond
 * value into an index, getByPosition turns an index back into a constant, and getDisplayValues
 * lists the labels in the same order. Example: a stored 5000 gives position 3, TIMEOUT_5_S and the
 * label "5s".
 */
package dm.beyond.beyondapp.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * Model representing one row of "timedcommand" of database.
 * A timed command is simply an instruction to wait an amount of time.
 */
@ParseClassName("TimedCommand")
public class TimedCommand extends ParseObject {

    /**
     * Interprets the timeout number stored in  ddbb and
     * returns the index of it's position in the enumeration
     */
    public int getTimeoutPosition() {

        Number timeout = getTimeout();

        // A missing timeout maps to position 0, the 500 ms entry.
        if(timeout==null) {
            return 0;
        }

        int time = (Integer) timeout;

        // The cases follow Timeout's declaration order; any value not listed, such as 3000, also
        // falls back to 0.
        switch (time) {
            case 500: return 0;
            case 1000: return 1;
            case 2000: return 2;
            case 5000: return 3;
            case 10000: return 4;
            case 15000: return 5;
            case 20000: return 6;
            case 30000: return 7;
            case 60000: return 8;
            case 120000: return 9;
            case 300000: return 10;
            case 600000: return 11;
            default: return 0;
        }
    }

    public Number getTimeout() {
        return getNumber("timeout");
    }

    /**
     * Sets the field and saves in the background without a callback, so callers get no completion
     * or error signal.
     */
    public void updateTimeout(Number number) {
        setTimeout(number);
        saveInBackground();
    }

    public void setTimeout(Number timeout) {
        put("timeout", timeout);
    }

    public void setCommand(IRCommand cmd) {
        put("command", cmd);
    }

    public IRCommand getCommand() {
        return (IRCommand) getParseObject("command");
    }

    public Peripheral getPeripheral() {
        return (Peripheral) getParseObject("peripheral");
    }

    public void setPeripheral(Peripheral peripheral) {
        put("peripheral", peripheral);
    }

    public void setValue(String val) {
        put("value", val);
    }

    public String getValue() { return getString("value"); }

    public enum Timeout {
        TIMEOUT_500_MS(500),
        TIMEOUT_1_S(1000),
        TIMEOUT_2_S(2000),
        TIMEOUT_5_S(5000),
        TIMEOUT_10_S(10000),
        TIMEOUT_15_S(15000),
        TIMEOUT_20_S(20000),
        TIMEOUT_30_S(30000),
        TIMEOUT_1_M(60000),
        TIMEOUT_2_M(120000),
        TIMEOUT_5_M(300000),
        TIMEOUT_10_M(600000);

        /**
         * Length of the wait in milliseconds, as stored in the timeout field.
         */
        private final int timeout;

        Timeout(int timeout) {
            this.timeout = timeout;
        }

        public int getIntValue() {
            return timeout;
        }

        public String getTextFormat() {
            String res="ERR";

            // Every current constant has a case, so "ERR" is returned only for a constant that is
            // added without one.
            switch (this) {
                case TIMEOUT_500_MS: res = "500ms"; break;
                case TIMEOUT_1_S: res = "1s"; break;
                case TIMEOUT_2_S: res = "2s"; break;
                case TIMEOUT_5_S: res = "5s"; break;
                case TIMEOUT_10_S: res = "10s"; break;
                case TIMEOUT_15_S: res = "15s"; break;
                case TIMEOUT_20_S: res = "20s"; break;
                case TIMEOUT_30_S: res = "30s"; break;
                case TIMEOUT_1_M: res = "1m"; break;
                case TIMEOUT_2_M: res = "2m"; break;
                case TIMEOUT_5_M: res = "5m"; break;
                case TIMEOUT_10_M: res = "10m"; break;
            }

            return res;
        }

        public static Timeout getByPosition(int position) {

            // Position 11 and any out-of-range position, such as -1 or 12, fall through to this
            // 10-minute default.
            Timeout res = TIMEOUT_10_M;

            switch (position) {
                case 0: res = TIMEOUT_500_MS; break;
                case 1: res = TIMEOUT_1_S; break;
                case 2: res = TIMEOUT_2_S; break;
                case 3: res = TIMEOUT_5_S; break;
                case 4: res = TIMEOUT_10_S; break;
                case 5: res = TIMEOUT_15_S; break;
                case 6: res = TIMEOUT_20_S; break;
                case 7: res = TIMEOUT_30_S; break;
                case 8: res = TIMEOUT_1_M; break;
                case 9: res = TIMEOUT_2_M; break;
                case 10: res = TIMEOUT_5_M; break;
            }

            return res;
        }

        /*
         * This little method provides the programmer with an already
         * constructed array with all of the Enum's textValues.
         */
        public static String[] getDisplayValues() {
            // values() returns the constants in declaration order, so label i matches
            // getByPosition(i) and the positions used by getTimeoutPosition.
            Timeout[] timeouts = values();
            ArrayList<String> timeOutValues = new ArrayList<>();

            for(Timeout timeout : timeouts) {
                timeOutValues.add(timeout.getTextFormat());
            }

            return timeOutValues.toArray(new String[timeOutValues.size()]);
        }
    }
}
