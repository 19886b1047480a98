/*
 * An ImageView kept square: after normal measuring, its height is overwritten with its measured
 * width.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageSquare extends ImageView {

    public CustomImageSquare(Context context) {
        super(context);
    }

    public CustomImageSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width wins: a view measured 120 wide and 80 tall ends up 120 by 120, whatever the height
        // spec allowed.
        final int diameter = getMeasuredWidth();
        setMeasuredDimension(diameter, diameter);
    }
}
