/*
 * Screen that only shows the day_poc_layout view. It holds no state and handles no input of its
 * own.
 */
package dm.beyond.beyondapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class DaysLayout extends AppCompatActivity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.day_poc_layout);
    }
}
