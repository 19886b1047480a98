/*
 * Lists the available tutorials as a settings-style RecyclerView and opens OnboardingActivity for
 * the one tapped. Each row is an Option built with an icon, a label, an empty MutableLiveData and
 * a click listener. That listener passes the matching OnboardingOptions value as an Intent extra.
 * The header reuses a generic layout: the title is set, the right icon hidden, and the left arrow
 * closes the screen.
 */
package dm.beyond.beyondapp.activities;

import android.arch.lifecycle.MutableLiveData;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.SettingsAdapter;
import dm.beyond.beyondapp.custom.settings.Option;

import java.util.ArrayList;
import java.util.List;

public class OnboardingListActivity extends AppCompatActivity {
    /**
     * Header views are looked up in initializeHeader, not in bindView.
     */
    private ImageView headerLeftButton, headerRightButton;
    private TextView headerTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_list);
        bindView();
        buildItems();
        initializeHeader();
    }

    private void initializeHeader() {
        headerTitle = findViewById(R.id.header_text);
        headerLeftButton = findViewById(R.id.cancel_icon);
        headerRightButton = findViewById(R.id.ok_icon);

        String title = "Tutoriais";
        headerTitle.setText(title);
        // INVISIBLE rather than GONE, so the right icon keeps its space and the title stays where
        // the layout places it.
        headerRightButton.setVisibility(View.INVISIBLE);
        headerRightButton.setImageResource(R.drawable.ic_add_white);
        headerLeftButton.setImageResource(R.drawable.ic_arrow_back);

        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow just finishes this screen, returning to whatever started it.
                finish();
            }
        });
    }

    private void bindView() {
        // Rows come from buildItems, and SettingsAdapter receives this activity as its context.
        SettingsAdapter settingsAdapter = new SettingsAdapter(this, buildItems());
        RecyclerView recyclerView = findViewById(R.id.onboardings_recycler_view);
        // A vertical LinearLayoutManager shows one row per tutorial in list order.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(settingsAdapter);
    }

    /**
     * Rows are added in display order for INTRO, ONE_POWER, ROOMS, ROOM_DETAIL, SCHEDULES_SCENES,
     * SCENES and SCENE_DETAIL; ALEXA has no row here. Each MutableLiveData is created with no
     * value.
     */
    private List<SettingsAdapter.Item> buildItems() {
        List<SettingsAdapter.Item> items = new ArrayList<>();

        // Each row's listener captures one OnboardingOptions constant and passes it on tap; the
        // labels are literal strings, not resources.
        Option intro = new Option(
                R.drawable.ic_help,
                "Introdução",
                new MutableLiveData<>(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOnboardingActivity(OnboardingActivity.OnboardingOptions.INTRO);
                    }
                }
        );

        items.add(intro);

        Option onePower = new Option(
                R.drawable.configurations_one,
                "Equipamentos",
                new MutableLiveData<>(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOnboardingActivity(OnboardingActivity.OnboardingOptions.ONE_POWER);
                    }
                }
        );

        items.add(onePower);

        Option rooms = new Option(
                R.drawable.ic_menu_rooms,
                "Cômodos",
                new MutableLiveData<>(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOnboardingActivity(OnboardingActivity.OnboardingOptions.ROOMS);
                    }
                }
        );

        items.add(rooms);

        // Room detail reuses the rooms icon, as scene detail reuses the scenes icon.
        Option roomDetail = new Option(
                R.drawable.ic_menu_rooms,
                "Detalhe do cômodo",
                new MutableLiveData<>(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOnboardingActivity(OnboardingActivity.OnboardingOptions.ROOM_DETAIL);
                    }
                }
        );

        items.add(roomDetail);

        Option schedules = new Option(
                R.drawable.ic_menu_schedule,
                "Agendamentos",
                new MutableLiveData<>(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOnboardingActivity(OnboardingActivity.OnboardingOptions.SCHEDULES_SCENES);
                    }
                }
        );

        items.add(schedules);

        Option scenes = new Option(
                R.drawable.ic_menu_scenes,
                "Momentos",
                new MutableLiveData<>(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOnboardingActivity(OnboardingActivity.OnboardingOptions.SCENES);
                    }
                }
        );

        items.add(scenes);

        Option scenesDetail = new Option(
                R.drawable.ic_menu_scenes,
                "Detalhe do momento",
                new MutableLiveData<>(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startOnboardingActivity(OnboardingActivity.OnboardingOptions.SCENE_DETAIL);
                    }
                }
        );

        items.add(scenesDetail);

        return items;
    }

    /**
     * The enum goes in as a Serializable extra under ONBOARDING_TYPE_EXTRA, which
     * OnboardingActivity reads back with Bundle.get and a cast. Since the extra is always present,
     * the ONE_POWER default there never applies to launches from this list.
     */
    private void startOnboardingActivity(OnboardingActivity.OnboardingOptions options) {
        Intent onboardingActivity = new Intent(this, OnboardingActivity.class);
        onboardingActivity.putExtra(OnboardingActivity.ONBOARDING_TYPE_EXTRA, options);
        startActivity(onboardingActivity);
    }
}
