/*
 * Stand-in for android.support.v13.app.FragmentPagerAdapter, which no registry serves (see
 * README). Each page of the ViewPager is the android.app.Fragment that getItem returns, added
 * to the pager through the FragmentManager under a tag of the pager and the position, and
 * detached, not destroyed, when the pager drops it, so every loaded page is kept.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /** The fragment of the page at this position, made when the page is first shown. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The public adapter tags pages with "android:switcher:", the container id and
        // getItemId(position); this stub has no getItemId and uses the position.
        String tag = "page:" + container.getId() + ":" + position;
        Fragment page = fragmentManager.findFragmentByTag(tag);
        if (page == null) {
            page = getItem(position);
            pending().add(container.getId(), page, tag);
        } else {
            pending().attach(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pending().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction pending() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
