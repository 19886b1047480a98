/*
 * Lets a list show every row at once inside a scrolling parent. It measures itself against a very
 * large AT_MOST height so that all items are laid out. It then writes the measured height into its
 * own layout params, so the parent sizes it to its full content.
 */
package dm.beyond.beyondapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Esta classe torna possível o uso de listView em ScrollViews
 */
public class CustomListView extends ListView {

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only the height spec is replaced. The width spec from the parent passes through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Verifica qual o tamanho da height, para poder ajustar o tamanho da listview
        int height = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, height);
        // Ajusta finalmente a  altura da listview
        getLayoutParams().height = getMeasuredHeight();
    }
}
