/*
 * A compound view that inflates a row of seven day cells, Sunday first, each showing the first
 * letter of the localized day name over a background image. Selection state lives only in that
 * image's visibility: a tap toggles it and reports the new state to the listener, while
 * setSelectedDays and getSelectedDays write and read the same visibility. The list index, the
 * order in findIndexByDay and the enum order all run Sunday=0 through Saturday=6, so the three
 * must change together.
 */
package dm.beyond.beyondapp.fragments;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

public class WeekDaysLayout extends ConstraintLayout {
  private static final String TAG = "WeekDaysLayout";
  private DayPressedListener mDayListener;

  /**
   * Holds the seven cells in Sunday-first order, and shortDays uses the same indexes, so
   * configureDefault can pair cell i with label i.
   */
  private List<ConstraintLayout> weekDays;
  private List<String> shortDays;
  private View view;

  public WeekDaysLayout(Context context) {
    super(context);

    // With this as the root, the inflated cells are attached directly to this layout, so
    // bindLayout's lookups search this view.
    view = inflate(context, R.layout.week_days_layout, this);

    bindLayout(view);
  }

  public WeekDaysLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    view = inflate(context, R.layout.week_days_layout, this);

    bindLayout(view);
  }

  public WeekDaysLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    view = inflate(context, R.layout.week_days_layout, this);

    bindLayout(view);
  }

  private void bindLayout(View layout) {
    weekDays = new ArrayList<>();
    weekDays.add((ConstraintLayout) layout.findViewById(R.id.sunday));
    weekDays.add((ConstraintLayout) layout.findViewById(R.id.monday));
    weekDays.add((ConstraintLayout) layout.findViewById(R.id.tuesday));
    weekDays.add((ConstraintLayout) layout.findViewById(R.id.wednesday));
    weekDays.add((ConstraintLayout) layout.findViewById(R.id.thursday));
    weekDays.add((ConstraintLayout) layout.findViewById(R.id.friday));
    weekDays.add((ConstraintLayout) layout.findViewById(R.id.saturday));

    shortDays = new ArrayList<>();
    // substring(0, 1) keeps only the first character of each localized name, for example "Monday"
    // gives "M"; a string resource shorter than one character would throw here.
    shortDays.add(getContext().getString(R.string.weekday_sunday).substring(0, 1));
    shortDays.add(getContext().getString(R.string.weekday_monday).substring(0, 1));
    shortDays.add(getContext().getString(R.string.weekday_tuesday).substring(0, 1));
    shortDays.add(getContext().getString(R.string.weekday_wednesday).substring(0, 1));
    shortDays.add(getContext().getString(R.string.weekday_thursday).substring(0, 1));
    shortDays.add(getContext().getString(R.string.weekday_friday).substring(0, 1));
    shortDays.add(getContext().getString(R.string.weekday_saturday).substring(0, 1));

    // Must run after both lists are filled, because it indexes shortDays by each cell's position.
    configureDefault();
  }

  private void configureDefault() {
    // Every cell starts unselected with its background INVISIBLE, and all seven share the one
    // click listener.
    for (int i = 0; i < weekDays.size(); i++) {
      ((TextView) weekDays.get(i).findViewById(R.id.text)).setText(shortDays.get(i));
      ((ImageView) weekDays.get(i).findViewById(R.id.background)).setVisibility(INVISIBLE);
      (weekDays.get(i)).setOnClickListener(onDayClicked);
    }
  }

  /**
   * The old visibility is read before toggling, so visible is the prior state and !visible the new
   * one: a hidden background becomes visible and the listener gets selected=true. The toggle
   * happens even when no listener is set.
   */
  private OnClickListener onDayClicked = new OnClickListener() {
    @Override
    public void onClick(View view) {
      if (view == null) {
        return;
      }

      ImageView background = view.findViewById(R.id.background);
      boolean visible = (background.getVisibility() == VISIBLE);

      if (visible) {
        background.setVisibility(INVISIBLE);
      } else {
        background.setVisibility(VISIBLE);
      }

      if (mDayListener == null) {
        Log.d(TAG, "No callback entered");
        return;
      }

      // The clicked view is the cell itself, so its id identifies the day.
      Weekday day = findDayByView(view);
      mDayListener.onDayPressed(day, !visible);
    }
  };

  /**
   * Clears every cell, then shows the background for each listed day; duplicates are harmless and
   * no listener callback fires. A null list throws in the for-each.
   */
  public void setSelectedDays(List<Weekday> selectedDays) {
    setAllDaysUnselected();

    for (Weekday day : selectedDays) {
      int index = findIndexByDay(day);
      ((ImageView) weekDays.get(index).findViewById(R.id.background)).setVisibility(VISIBLE);
    }
  }

  private void setAllDaysUnselected() {
    for (ConstraintLayout weekday : weekDays) {
      ((ImageView) weekday.findViewById(R.id.background)).setVisibility(INVISIBLE);
    }
  }

  /**
   * Returns the days whose background is VISIBLE, in Sunday-first order, or an empty list if
   * weekDays is null.
   */
  public List<Weekday> getSelectedDays() {
    List<Weekday> selectedDays = new ArrayList<>();

    if (weekDays == null) {
      return selectedDays;
    }

    for (ConstraintLayout weekday : weekDays) {
      if (((ImageView) weekday.findViewById(R.id.background)).getVisibility() != VISIBLE) {
        continue;
      }

      selectedDays.add(findDayByView(weekday));
    }

    return selectedDays;
  }

  public void setDayPressedListener(DayPressedListener listener) {
    mDayListener = listener;
  }

  /**
   * A null day throws in the switch; any unmatched case falls back to index 0.
   */
  private int findIndexByDay(Weekday day) {
    switch (day) {
      case SUNDAY:
        return 0;
      case MONDAY:
        return 1;
      case TUESDAY:
        return 2;
      case WEDNESDAY:
        return 3;
      case THURSDAY:
        return 4;
      case FRIDAY:
        return 5;
      case SATURDAY:
        return 6;
    }

    return 0;
  }

  /**
   * Maps a cell's view id to its day; an id matching none of the seven cells yields SUNDAY.
   */
  private Weekday findDayByView(View view) {
    int id = view.getId();

    switch (id) {
      case R.id.monday:
        return Weekday.MONDAY;
      case R.id.tuesday:
        return Weekday.TUESDAY;
      case R.id.wednesday:
        return Weekday.WEDNESDAY;
      case R.id.thursday:
        return Weekday.THURSDAY;
      case R.id.friday:
        return Weekday.FRIDAY;
      case R.id.saturday:
        return Weekday.SATURDAY;
      case R.id.sunday:
        return Weekday.SUNDAY;
    }

    return Weekday.SUNDAY;
  }

  public interface DayPressedListener {
    /**
     * selected is the state after the toggle.
     */
    void onDayPressed(Weekday day, boolean selected);
  }

  public enum Weekday {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
  }
}
