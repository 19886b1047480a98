/*
 * Shows every scene from the PeripheralStructure singleton as a two-column grid and returns the
 * one the user taps to the caller. onCreate builds the layout, the header and the grid, then keeps
 * the schedule id it was launched with. onSceneChoosed is called by ScenesAdapter and sends the
 * chosen scene id, together with that schedule id, back as the activity result.
 */
package dm.beyond.beyondapp.activities.scheduled;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.scheduledScene.ScenesAdapter;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScheduledScene;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.util.ArrayList;
import java.util.List;

public class ChooseSceneActivity extends AppCompatActivity implements ScenesAdapter.SceneAdapterListener {

    RecyclerView recyclerView;

    private TextView headerTitle;
    private ImageView headerLeftButton;
    private ImageView headerRightButton;

    /**
     * Schedule id from the launch intent, echoed back unchanged. It is null when the launcher put
     * no such extra, as ScheduleScenesFragment.onCreateScene does.
     */
    String scheduledObjectId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_type);
        bindLayout();
        initializeHeader();
        configureView();

        // Reading this after configureView does no harm, because the id is used only once a scene
        // is tapped.
        scheduledObjectId = getIntent().getStringExtra(ScheduledScene.OBJECT_ID_EXTRA);
    }

    private void bindLayout() {
        recyclerView = findViewById(R.id.grid_view);
        headerTitle = findViewById(R.id.header_text);
        headerLeftButton = findViewById(R.id.cancel_icon);
        headerRightButton = findViewById(R.id.ok_icon);
    }

    private void initializeHeader() {
        headerTitle.setText("Selecione o momento");
        headerRightButton.setVisibility(View.GONE);
        headerLeftButton.setImageResource(R.drawable.ic_arrow_back);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void configureView() {
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setHasFixedSize(true);
        List<ScenesAdapter.Item> items = new ArrayList<>();

        List<Scene> scenes = PeripheralStructure.getInstance().sceneList;
        // With no scene list the adapter is never set, so the grid stays empty and the user can
        // only go back.
        if (scenes == null) return;

        for(Scene scene: scenes) {
            Types type;
            // A type string with no matching Types constant falls back to GENERIC, which still
            // supplies an icon and a color.
            try {
                type = Types.valueOf(scene.getType().toUpperCase());
            } catch (IllegalArgumentException ex) {
                type = Types.GENERIC;
            }

            int resourceId = Helper.getHeaderResourceId(getResources(), type.name(), this, "off");
            int color = type.getColor();

            items.add(new ScenesAdapter.Item(scene.getObjectId(), color, resourceId, scene.getName(), this));
        }

        ScenesAdapter adapter = new ScenesAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSceneChoosed(String objectId) {
        // A null id finishes without setResult, so the caller receives RESULT_CANCELED and no
        // data.
        if (objectId == null) {
            finish();
            return;
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra(Scene.OBJECT_ID_EXTRA, objectId);
        // Echoing the schedule id lets the caller tell a new schedule apart from a change to an
        // existing one.
        resultIntent.putExtra(ScheduledScene.OBJECT_ID_EXTRA, scheduledObjectId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
