package dm.beyond.beyondapp.utils;

import android.util.Log;

import com.google.gson.Gson;

import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.TimedCommand;

import java.util.ArrayList;
import java.util.List;

public class MacroParser {

    private static String TAG = "MacroParse";

    /**
     * null gives "ERROR" and a macro with no command list gives an empty string. Otherwise the
     * result is a JSON array with one object per command, in order.
     */
    public static String parseToString(Macro macro)  {
        if (macro == null)
            return "ERROR";

        if (macro.getCommands() == null)
            return "";

        List<JsonCommand> commands = new ArrayList<>();
        for (TimedCommand tc : macro.getCommands())    {
            commands.add(parseToString(tc));
        }

        return new Gson().toJson(commands);
    }

    private static JsonCommand parseToString(TimedCommand tc)   {
        JsonCommand command = new JsonCommand();

        // An invalid command, or a step whose data was not loaded, is still added, as an object
        // with only zero-valued numbers and no v, because Gson omits null fields.
        if (tc == null || !tc.isDataAvailable() || tc.getValue() == null || tc.getPeripheral() == null) {
            Log.d(TAG, "Invalid command to be parsed");
            return command;
        }

        command.v = tc.getValue();

        Peripheral p = tc.getPeripheral();
        // These throw if io, indexInSocket or timeout are null, since unboxing null fails.
        command.i = p.getIo();
        command.a = BuicHelper.getHexa(p.getSocketAddress());
        command.x = (Integer) p.getIndexInSocket();
        command.t = (Integer) tc.getTimeout();
        return command;
    }

    /**
     * The field names are the JSON keys: v value, i io, a socket address as converted by
     * BuicHelper.getHexa, x index in socket, t timeout.
     */
    private static class JsonCommand    {
        private String v;
        private int i;
        private int a;
        private int x;
        private int t;
    }
}
