/*
 * Holds the title, subtitle and media resource ids for one onboarding page, plus an observable
 * active flag that the page's fragment watches to restart its video and toggle the surface;
 * setActive uses setValue, so it must run on the main thread.
 */
package dm.beyond.beyondapp.activities.onBoarding;

import android.arch.lifecycle.MutableLiveData;

import java.io.Serializable;

public class OnboardingItem implements Serializable {

    int titleResource;
    int subtitleResource;
    int videoResource;

    private MutableLiveData<Boolean> isActive = new MutableLiveData<>();

    public OnboardingItem(int titleResource, int subtitleResource, int videoResource) {
        this.titleResource = titleResource;
        this.subtitleResource = subtitleResource;
        this.videoResource = videoResource;
    }

    public void setActive(boolean active) {
        isActive.setValue(active);
    }

    public MutableLiveData<Boolean> getActive() {
        return isActive;
    }
}
