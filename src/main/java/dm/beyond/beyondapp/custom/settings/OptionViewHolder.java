package dm.beyond.beyondapp.custom.settings;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.SettingsAdapter;

/**
 * Holds an option row (item_list_configuration). The subtitle shows the latest value of the live
 * data bound last and stays hidden while there is none; a recycled row stops following the value
 * of its previous option.
 */
public class OptionViewHolder extends SettingsAdapter.ViewHolder {

    final ImageView image;
    final TextView title;
    final TextView subtitle;
    private LiveData<String> value;

    private final Observer<String> valueObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable String text) {
            subtitle.setText(text);
            subtitle.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    };

    public OptionViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
    }

    void observe(LiveData<String> newValue) {
        if (value != null) {
            value.removeObserver(valueObserver);
        }
        value = newValue;
        subtitle.setVisibility(View.GONE);
        if (value != null) {
            value.observeForever(valueObserver);
        }
    }
}
