package dm.beyond.beyondapp.fragments;

import android.arch.lifecycle.MutableLiveData;
import android.support.v4.app.Fragment;

import dm.beyond.beyondapp.models.Peripheral;

/**
 * Base of the room and scene detail screens, called back by the peripheral list adapter.
 * shouldUpdate is set to true by screens that changed a peripheral (the edit screen), so the
 * detail screen observing it rebuilds its list.
 */
public abstract class BaseDetailFragment extends Fragment {

    public final MutableLiveData<Boolean> shouldUpdate = new MutableLiveData<>();

    public abstract void setItemHidden(int position, boolean hidden);

    public abstract void deleteAndReloadFragments();

    public abstract void reloadPeripherals();

    public abstract void onPeripheralClicked(Peripheral peripheral);
}
