/*
 * Shows a text field and a next button; pressing next with non-empty text passes the name to the
 * listener, and empty text shows a long toast and stops. setListener must be called before the
 * button is pressed, or the click throws on a null listener.
 */
package dm.beyond.beyondapp.fragments.addIrLearn;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import dm.beyond.beyondapp.R;

public class AddIrCommandNameFragment extends Fragment {

  public interface FragmentListener {
    public void onNameChoosed(String name);
  }

  private FragmentListener listener;

  private View parentView;
  private AppCompatEditText text;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The layout is inflated without attaching to container; the fragment manager attaches the
    // returned view.
    parentView = inflater.inflate(R.layout.activity_add_command_name, container, false);
    bindLayout();
    return parentView;
  }

  private void bindLayout() {
    text = parentView.findViewById(R.id.text_edit);
    Button nextButton = parentView.findViewById(R.id.next_button);

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String nameStr = text.getText().toString();
        // Only an empty string is rejected, so a name made only of spaces is still passed on.
        if (nameStr.isEmpty()){
          String message = "Você deve escolher um nome para o seu comando";
          Toast.makeText(v.getContext(), message, Toast.LENGTH_LONG).show();
          return;
        }

        listener.onNameChoosed(nameStr);
      }
    });
  }

  public void setListener(FragmentListener listener) {
    this.listener = listener;
  }
}
