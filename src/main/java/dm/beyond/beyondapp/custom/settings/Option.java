package dm.beyond.beyondapp.custom.settings;

import android.arch.lifecycle.MutableLiveData;
import android.view.View;

import dm.beyond.beyondapp.custom.SettingsAdapter;

/**
 * Settings row with an icon, a title and, when value is given, a subtitle that follows the value
 * as it changes. A tap runs onClick.
 */
public class Option extends SettingsAdapter.Item {

    private final int icon;
    private final String title;
    private final MutableLiveData<String> value;
    private final View.OnClickListener onClick;

    public Option(int icon, String title, MutableLiveData<String> value, View.OnClickListener onClick) {
        this.type = SECTION;
        this.icon = icon;
        this.title = title;
        this.value = value;
        this.onClick = onClick;
    }

    @Override
    public void onBind(SettingsAdapter.ViewHolder viewHolder) {
        OptionViewHolder holder = (OptionViewHolder) viewHolder;
        holder.image.setImageResource(icon);
        holder.title.setText(title);
        holder.observe(value);
        holder.itemView.setOnClickListener(onClick);
    }
}
