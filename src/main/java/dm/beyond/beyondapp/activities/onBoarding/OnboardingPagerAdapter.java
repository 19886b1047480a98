/*
 * Supplies one OnboardingFragment per OnboardingItem to a pager, treating a null list as empty. It
 * marks the first item active at construction, so that page's video starts without a page change.
 * FragmentStatePagerAdapter creates fragments on demand through getItem, each bound to the shared
 * item object at that index.
 */
package dm.beyond.beyondapp.activities.onBoarding;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<OnboardingItem> items;

    public OnboardingPagerAdapter(List<OnboardingItem> items, Context context, FragmentManager fm) {
        super(fm);

        if (items == null) {
            items = new ArrayList<>();
        }

        if (items.size() > 0) {
            items.get(0).setActive(true);
        }

        this.items = items;
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {
        OnboardingItem item = items.get(i);
        return OnboardingFragment.newInstance(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
