/*
 * Holds one IR command cell: its icon, the code it sends, the label shown and the command it came
 * from, which may be null for placeholder cells such as "all" or an empty slot.
 */
package dm.beyond.beyondapp.custom;

import dm.beyond.beyondapp.models.IRCommand;

public class GridViewIRItem {

    private final int icon;
    private final String code;
    private final String name;
    private final IRCommand command;

    public GridViewIRItem(int icon, String code, String name, IRCommand command) {
        this.icon = icon;
        this.code = code;
        this.name = name;
        this.command = command;
    }

    /**
     * Drawable resource id, 0 when the cell has no icon.
     */
    public int getIcon() {
        return icon;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public IRCommand getCommand() {
        return command;
    }
}
