/*
 * Header row of a settings list. It is tagged HEADER, must be bound to a HeaderViewHolder, and
 * onBind writes its title into that holder.
 */
package dm.beyond.beyondapp.custom.settings;

import dm.beyond.beyondapp.custom.SettingsAdapter;

/**
 * Section title row of a settings list.
 */
public class Header extends SettingsAdapter.Item {

    private final String title;

    public Header(String title) {
        this.type = HEADER;
        this.title = title;
    }

    @Override
    public void onBind(SettingsAdapter.ViewHolder viewHolder) {
        ((HeaderViewHolder) viewHolder).title.setText(title);
    }
}
