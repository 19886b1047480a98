/*
 * Loads the custom IR commands of the peripheral passed in the extra-ir-peripheral extra, meaning
 * those whose codeSet is "custom_" plus its object id, and shows them in EditIrCustomFragment. The
 * fragment calls back to open the edit or add activity, to rename the peripheral, or to end the
 * screen with RESULT_OK. After an edit or add returns RESULT_OK, the list is queried again. Each
 * Parse call shows a blocking loading overlay that its callback removes.
 */
package dm.beyond.beyondapp.activities.configuration;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.AddIrCommandActivity;
import dm.beyond.beyondapp.fragments.configurations.EditIRCommandActivity;
import dm.beyond.beyondapp.fragments.configurations.EditIrCustomFragment;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;

import java.io.Serializable;
import java.util.List;

public class EditCustomControlsActivity extends AppCompatActivity implements EditIrCustomFragment.EditIrCustomFragmentListener {

    public static final String EXTRA_IR_COMMAND = "extra-ir-command";

    /**
     * Separate request codes let onActivityResult tell edits from additions; both reload the list
     * on success.
     */
    public static final int REQUEST_EDIT_IR_COMMAND = 2;
    public static final int REQUEST_ADD_IR_COMMAND = 3;

    // Loading handling
    ProgressBar progressBar;
    RelativeLayout progressBarLayout;
    TextView loadingText;

    /**
     * Peripheral being edited; loadExistentIrCommands dereferences it, so the intent must carry
     * the extra.
     */
    IRPeripheral currentIRPeripheral;

    String TAG = "beyond";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_edit_custom_ir );

        if( getIntent() != null ) {
            currentIRPeripheral = (IRPeripheral) getIntent().getSerializableExtra( IRCustomActivity.EXTRA_IR_PERIPHERAL );
        }

        progressBar = findViewById( R.id.edit_custom_ir_progress_bar );
        progressBar.getIndeterminateDrawable().setColorFilter( ContextCompat.getColor( getApplicationContext(), R.color.whitePure ), PorterDuff.Mode.MULTIPLY );
        progressBarLayout = findViewById( R.id.edit_custom_ir_progress_bar_layout );
        loadingText = findViewById( R.id.edit_custom_ir_loading_text );

        loadExistentIrCommands();
    }

    private void loadExistentIrCommands() {

        ParseQuery<IRCommand> query = ParseQuery.getQuery( IRCommand.class );
        // Custom commands are linked to the peripheral only through this codeSet string; for
        // example, a peripheral with id abc matches codeSet custom_abc.
        query.whereEqualTo( "codeSet", "custom_" + currentIRPeripheral.getObjectId() );
        query.findInBackground( new FindCallback<IRCommand>() {
            @Override
            public void done( List<IRCommand> commands, ParseException e ) {
                if( e == null ) {
                    switchToEditIrCustomFragment( commands );
                } else {
                    // Only a connection failure ends the activity with RESULT_CANCELED; other
                    // errors just hide the overlay and leave the screen as it was.
                    if( e.getCode() == ParseException.CONNECTION_FAILED ) {
                        onLoadControlError();
                    }
                }

                onLoadEnd();
            }
        } );

        // The overlay is shown after the query starts and hidden by the onLoadEnd call in its
        // callback.
        onLoadStart( getString( R.string.loading_ir_commands_loading_text ) );
    }

    private void updateIrPeripheralName( String irName ) {
        // The new name is stored in the brand field; the callback ends loading whether or not the
        // save succeeded, and nothing is reported on failure.
        currentIRPeripheral.setBrand( irName );
        currentIRPeripheral.saveInBackground( new SaveCallback() {
            @Override
            public void done( ParseException e ) {
                onLoadEnd();
            }
        } );

        onLoadStart( getString( R.string.updating_ir_control_loading_text ) );
    }

    /**
     * Switch the view to the custom control edit fragment
     */
    private void switchToEditIrCustomFragment( List<IRCommand> irCustomCommands ) {
        if( findViewById( R.id.view_content ) != null ) {
            EditIrCustomFragment irFragment = EditIrCustomFragment.newInstance( irCustomCommands );

            Bundle fragmentArgs = new Bundle();
            // The peripheral reaches the fragment in its arguments under the EXTRA_IR_COMMAND key.
            fragmentArgs.putSerializable( EXTRA_IR_COMMAND, currentIRPeripheral );

            irFragment.setArguments( fragmentArgs );

            if( getSupportFragmentManager().getBackStackEntryCount() != 0 ) {
                getSupportFragmentManager().beginTransaction().replace( R.id.view_content, irFragment ).addToBackStack( null ).commit();
            } else {
                // For the first fragment, and for each reload, the replace has no back-stack entry
                // and allows state loss, so a query result that arrives after the state is saved
                // does not throw; it is also executed at once instead of being queued. Replacing
                // drops the list shown before, so reloads do not pile fragments up.
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().replace( R.id.view_content, irFragment ).commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }
    }

    private void startEditIRCommandActivity( IRCommand selectedCommand ) {
        Intent editIntentActivity = new Intent( this, EditIRCommandActivity.class );
        // The same key carries the selected command to both the edit and the add activity.
        editIntentActivity.putExtra( EXTRA_IR_COMMAND, (Serializable) selectedCommand );
        startActivityForResult( editIntentActivity, REQUEST_EDIT_IR_COMMAND );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch( requestCode ) {
            case REQUEST_EDIT_IR_COMMAND:
                if( resultCode == RESULT_OK ) {
                    loadExistentIrCommands();
                }
                break;
            case REQUEST_ADD_IR_COMMAND:
                if( resultCode == RESULT_OK ) {
                    loadExistentIrCommands();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartEditCommand( IRCommand selectedCommand ) {
        startEditIRCommandActivity( selectedCommand );
    }

    @Override
    public void onUpdateIrPeripheralName( String name ) {
        updateIrPeripheralName( name );
    }

    @Override
    public void onAddNewCommand( IRCommand selectedCommand ) {
        Intent addIntentActivity = new Intent( this, AddIrCommandActivity.class );
        addIntentActivity.putExtra( EXTRA_IR_COMMAND, (Serializable) selectedCommand );
        startActivityForResult( addIntentActivity, REQUEST_ADD_IR_COMMAND );
    }

    @Override
    public void onControlSaved() {
        // Ends the whole screen with RESULT_OK so the caller knows the control was saved.
        finishActivityWithResult( RESULT_OK );
    }

    public void onLoadControlError() {
        Toast.makeText( this, getString( R.string.unable_to_lead_control ), Toast.LENGTH_SHORT ).show();
        finishActivityWithResult( RESULT_CANCELED );
    }

    public void onLoadStart( String message ) {
        // Returns early when the views are not bound yet.
        if( loadingText == null )
            return;

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        if( message != null )
            loadingText.setText( message );

        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility( View.VISIBLE );
        progressBar.bringToFront();
        progressBar.setVisibility( View.VISIBLE );
    }

    public void onLoadEnd() {
        // The touch flag is cleared before the null check so input comes back even when the views
        // are missing.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );

        if( loadingText == null )
            return;

        progressBarLayout.setVisibility( View.INVISIBLE );
        progressBar.setVisibility( View.INVISIBLE );
    }

    private void finishActivityWithResult( int result ) {
        setResult( result );
        finish();
    }

}
