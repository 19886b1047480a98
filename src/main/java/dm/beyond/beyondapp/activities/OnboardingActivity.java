/*
 * Shows one of several short tutorials as swipeable pages, picked by an OnboardingOptions value
 * passed in the launching Intent. onCreate binds views, reads the type and wires the bottom
 * button. It then builds the page list for that type, hands it to OnboardingPagerAdapter and draws
 * one dot indicator per page. Last, it records the type in shared preferences as read. The type
 * field must be set before configureAdapter and updatePreferences run, since both depend on it.
 * Page changes keep the dots, the button label and each item's active flag in step with the
 * visible page.
 */
package dm.beyond.beyondapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.onBoarding.OnboardingItem;
import dm.beyond.beyondapp.activities.onBoarding.OnboardingPagerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnboardingActivity extends AppCompatActivity {
    /**
     * The pager, button and indicator container are looked up in bindLayoutVariables and stay null
     * until it runs.
     */
    ViewPager mViewPager;
    Button finishBtn;
    LinearLayout indicatorsLayout;
    /**
     * Dots in page order, so a dot's index in this list equals the page index it selects.
     */
    List<ImageView> indicators = new ArrayList<>();
    /**
     * Tutorial being shown; set by findOnboardingType and read by getItems and updatePreferences.
     */
    OnboardingOptions type;
    public static final String ONBOARDING_TYPE_EXTRA = "onboarding-type-extra";

    // Members
    private View.OnClickListener finishBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's label doubles as its state. While it reads the "next" string, a tap
            // advances one page. Any other label, such as the finish string set on the last page,
            // closes the activity.
            if (finishBtn.getText().toString().equals(getString(R.string.onboarding_next)))
                nextPage();
            else
                finishOnboarding();
        }
    };

    /**
     * Each constant selects a page list in getItems, and its name() is the value updatePreferences
     * records.
     */
    public enum OnboardingOptions {
        INTRO,
        ONE_POWER,
        ROOMS,
        SCENES,
        SCHEDULES_SCENES,
        ROOM_DETAIL,
        SCENE_DETAIL,
        ALEXA
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Views must be bound before listeners and the adapter are configured, and the type must
        // be known before configureAdapter builds pages from it.
        bindLayoutVariables();
        findOnboardingType();
        configureListeners();
        configureAdapter();
        updatePreferences();
    }

    private void findOnboardingType() {
        Bundle args = getIntent().getExtras();
        // With no extras at all, the tutorial defaults to ONE_POWER.
        if (args == null) {
            type = OnboardingOptions.ONE_POWER;
            return;
        }

        // The caller puts the enum as a Serializable extra, so it is read back with get and a
        // cast; a Bundle lacking this key yields null here.
        type = (OnboardingOptions) args.get(ONBOARDING_TYPE_EXTRA);
    }

    private void bindLayoutVariables() {
        mViewPager = findViewById(R.id.container);
        finishBtn = findViewById(R.id.finish_btn);
        indicatorsLayout = findViewById(R.id.indicators_layout);
    }

    private void configureListeners() {
        finishBtn.setOnClickListener(finishBtnClickListener);
    }

    private void nextPage() {
        int currentPage = mViewPager.getCurrentItem();
        // getItems rebuilds the list for the current type only to count it. For example, ONE_POWER
        // has 3 pages, so lastPage is 2 and a tap on page 2 finishes instead of moving on.
        int lastPage = getItems().size() - 1;
        if (currentPage == lastPage) {
            finishOnboarding();
            return;
        }

        mViewPager.setCurrentItem(currentPage + 1);
    }


    /**
     * Preference key holding the set of OnboardingOptions names already shown.
     */
    public static final String ONBOARDING_READ = "onboarding-read";
    private void updatePreferences() {
        // Mark this onboarding type as read.

        SharedPreferences preferences = getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
        // The set holds enum names, and adding a name already present leaves it unchanged, so
        // repeat viewings keep one entry per type. A copy is changed, as the stored set must not be.
        Set<String> onboardings = new HashSet<>(preferences.getStringSet(ONBOARDING_READ, new HashSet<String>()));
        onboardings.add(type.name());
        SharedPreferences.Editor editor = preferences.edit();
        // Only ONBOARDING_READ is written; the other keys of this preferences file stay.
        editor.putStringSet(ONBOARDING_READ, onboardings);
        // commit writes synchronously and returns whether the write succeeded; the result is only
        // logged.
        boolean resultOfCommit = editor.commit();
        Log.d("OnboardingActivity", "Editor state: " + resultOfCommit);
    }

    private void finishOnboarding() {
        finish();
    }

    private void configureAdapter() {
        final List<OnboardingItem> items = getItems();
        OnboardingPagerAdapter mSectionsPagerAdapter = new OnboardingPagerAdapter(items, this, getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(0);
        // One dot per page, built from the same list the adapter got so the counts match; the
        // first dot starts selected.
        createIndicatorsLayout(items.size());

        // Selection updates the dots and the button label, and scroll-state changes toggle which
        // items are active.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            String TAG = "PagerTag";
            // Last selected page, remembered so the idle handler knows which item to leave active.
            int currentPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                onPageSelectedUpdateLayout(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "Scroll State Changed: " + state);
                // While the user drags, every item is marked active.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    setAllVideoVisibles(items);
                    return;
                }

                // Once the pager settles, only the item at currentPosition stays active;
                // SCROLL_STATE_SETTLING falls through both checks.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateVideos(items, currentPosition);
                    return;
                }

            }
        });

        // Starts on the first page, matching the first dot that createIndicatorsLayout marks
        // selected.
        mViewPager.setCurrentItem(0);
    }

    private List<OnboardingItem> getItems() {

        // Builds a fresh list on each call, so nextPage and configureAdapter get equal-length but
        // distinct lists. Each page pairs a title and subtitle string with a raw video or a
        // drawable.
        switch (type) {

            case INTRO:
                return getIntroItems();
            case ONE_POWER:
                return getOnePowerItems();
            case ROOMS:
                return getRoomItems();
            case SCENES:
                return getSceneItems();
            case SCHEDULES_SCENES:
                return getScheduledSceneItems();
            case ROOM_DETAIL:
                return getRoomDetailItems();
            case SCENE_DETAIL:
                return getSceneDetailItems();
            case ALEXA:
                return getAlexaItems();
            // Not reached for a non-null type, since every constant has a case; an empty list
            // would give zero pages and no dots.
            default:
                return getUndefinedItems();
        }
    }

    private List<OnboardingItem> getIntroItems() {
        List<OnboardingItem> items = new ArrayList<>();
        OnboardingItem item = new OnboardingItem(R.string.onboarding_intro_title, R.string.onboarding_intro_subtitle_1, R.raw.video_onboarding_intro_1);
        OnboardingItem item2 = new OnboardingItem(R.string.onboarding_intro_title, R.string.onboarding_intro_subtitle_2, R.raw.video_onboarding_intro_2);
        items.add(item);
        items.add(item2);
        return items;
    }

    private List<OnboardingItem> getOnePowerItems() {
        List<OnboardingItem> items = new ArrayList<>();
        OnboardingItem item = new OnboardingItem(R.string.onboarding_one_power_title, R.string.onboarding_one_power_subtitle_1, R.drawable.one);
        OnboardingItem item2 = new OnboardingItem(R.string.onboarding_one_power_title, R.string.onboarding_one_power_subtitle_2, R.drawable.power);
        OnboardingItem item3 = new OnboardingItem(R.string.onboarding_one_power_title, R.string.onboarding_one_power_subtitle_3, R.drawable.base);
        items.add(item);
        items.add(item2);
        items.add(item3);
        return items;
    }

    private List<OnboardingItem> getRoomItems() {
        List<OnboardingItem> items = new ArrayList<>();
        OnboardingItem item = new OnboardingItem(R.string.onboarding_rooms_title, R.string.onboarding_rooms_subtitle_1, R.raw.video_onboarding_room_1);
        OnboardingItem item2 = new OnboardingItem(R.string.onboarding_rooms_title, R.string.onboarding_rooms_subtitle_2, R.raw.video_onboarding_room_2);
        items.add(item);
        items.add(item2);
        return items;
    }

    private List<OnboardingItem> getSceneItems() {
        List<OnboardingItem> items = new ArrayList<>();
        OnboardingItem item = new OnboardingItem(R.string.onboarding_scenes_title, R.string.onboarding_scenes_subtitle_1, R.raw.video_onboarding_scene_1);
        OnboardingItem item2 = new OnboardingItem(R.string.onboarding_scenes_title, R.string.onboarding_scenes_subtitle_2, R.raw.video_onboarding_scene_2);
        OnboardingItem item3 = new OnboardingItem(R.string.onboarding_scenes_title, R.string.onboarding_scenes_subtitle_3, R.raw.video_onboarding_scene_2);
        items.add(item);
        items.add(item2);
        items.add(item3);
        return items;
    }

    private List<OnboardingItem> getScheduledSceneItems() {
        List<OnboardingItem> items = new ArrayList<>();
        OnboardingItem item = new OnboardingItem(R.string.onboarding_schedule_title, R.string.onboarding_schedule_subtitle_1, R.raw.video_onboarding_schedule_1);
        OnboardingItem item2 = new OnboardingItem(R.string.onboarding_schedule_title, R.string.onboarding_schedule_subtitle_2, R.raw.video_onboarding_schedule_2);
        items.add(item);
        items.add(item2);
        return items;
    }

    private List<OnboardingItem> getRoomDetailItems() {
        List<OnboardingItem> items = new ArrayList<>();

        // With one page, page 0 is also the last, so a "next" tap in nextPage finishes at once.
        OnboardingItem item = new OnboardingItem(R.string.onboarding_room_detail_title, R.string.onboarding_room_detail_subtitle_1, R.raw.video_onboarding_room_detail);
        items.add(item);

        return items;
    }

    private List<OnboardingItem> getSceneDetailItems() {
        List<OnboardingItem> items = new ArrayList<>();
        OnboardingItem item = new OnboardingItem(R.string.onboarding_scene_detail_title, R.string.onboarding_scene_detail_subtitle_1, R.raw.video_onboarding_scene_detail_1);
        items.add(item);

        return items;
    }

    private List<OnboardingItem> getAlexaItems() {
        List<OnboardingItem> items = new ArrayList<>();
        OnboardingItem item = new OnboardingItem(R.string.onboarding_alexa_title, R.string.onboarding_alexa_subtitle_1, R.drawable.onboarding_alexa_1);
        OnboardingItem item2 = new OnboardingItem(R.string.onboarding_alexa_title, R.string.onboarding_alexa_subtitle_2, R.drawable.onboarding_alexa_2);
        items.add(item);
        items.add(item2);
        return items;
    }

    private List<OnboardingItem> getUndefinedItems() {
        return new ArrayList<>();
    }

    private void createIndicatorsLayout(int size) {
        for (int i = 0; i < size; i++) {
            final ImageView indicator = new ImageView(indicatorsLayout.getContext());
            // Sizes and margins are raw pixels: a 20x20 dot with 10 on each side takes 40 px of
            // row width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.setMargins(10, 10, 10, 10);
            params.gravity = Gravity.CENTER_VERTICAL;
            indicator.setLayoutParams(params);
            // Every dot gets the unselected drawable, then dot 0 is switched to selected.
            indicator.setBackgroundResource(R.drawable.indicator_unselected);
            if (i == 0)
                indicator.setBackgroundResource(R.drawable.indicator_selected);
            indicatorsLayout.addView(indicator);
            indicators.add(indicator);

            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dot looks up its own index at click time; it equals its page because
                    // dots are added in page order.
                    int index = indicators.indexOf(indicator);
                    mViewPager.setCurrentItem(index);
                }
            });
        }
    }

    /**
     * Marks only the dot at position as selected and relabels the button: finish on the last page,
     * next on any other. For example, with 3 dots position 2 gives finish, while 0 or 1 give next.
     */
    private void onPageSelectedUpdateLayout(int position) {
        for (int index = 0; index < indicators.size(); index++) {
            int resourceId = index != position ? R.drawable.indicator_unselected : R.drawable.indicator_selected;
            indicators.get(index).setBackgroundResource(resourceId);
        }

        int nameId = position != indicators.size() - 1 ? R.string.onboarding_next : R.string.onboarding_finish;
        finishBtn.setText(getString(nameId));
    }

    /**
     * Sets the active flag true for the item at position and false for all others.
     */
    private void updateVideos(List<OnboardingItem> items, int position) {
        for (int index = 0; index < items.size(); index++) {
            boolean enabled = index == position;
            OnboardingItem item = items.get(index);
            item.setActive(enabled);
        }
    }

    private void setAllVideoVisibles(List<OnboardingItem> items) {
        for (OnboardingItem item : items) {
            item.setActive(true);
        }
    }
}
