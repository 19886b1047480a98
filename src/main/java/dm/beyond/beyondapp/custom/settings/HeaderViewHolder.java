package dm.beyond.beyondapp.custom.settings;

import android.view.View;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.SettingsAdapter;

/**
 * Holds the title of a header row (header_text_layout or simple_text_layout).
 */
public class HeaderViewHolder extends SettingsAdapter.ViewHolder {

    final TextView title;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
    }
}
