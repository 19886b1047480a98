/*
 * A GridView that measures itself tall enough to show every row at once, so the grid itself never
 * needs to scroll.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class CustomGridViewIR extends GridView {

    public CustomGridViewIR(Context context) {
        super(context);
    }

    public CustomGridViewIR(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridViewIR(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomGridViewIR(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid take all the height it needs to show every item
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        // MEASURED_SIZE_MASK is the largest size a measure spec can carry, so under AT_MOST the
        // height is bounded only by the content. The measured height is then written into the
        // layout params, so the parent lays out the full height.
        super.onMeasure(widthMeasureSpec, expandSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
}
