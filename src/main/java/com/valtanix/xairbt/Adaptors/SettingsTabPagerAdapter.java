/*
 * A FragmentPagerAdapter for the seven settings tabs, with public index constants fixing each
 * tab's position. getItem creates a fresh fragment per position; the settings, info and routing
 * fragments also receive the shared SettingsFragmentDelegate. setPrimaryItem runs whenever the
 * pager settles on a page. For those same three fragment types it attaches the delegate again and
 * calls onVisibleToUser, so they can refresh when shown.
 */
package com.valtanix.xairbt.Adaptors;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valtanix.xairbt.Fragments.Settings.ConfigureInputsFragment;
import com.valtanix.xairbt.Fragments.Settings.ConfigureOutputsFragment;
import com.valtanix.xairbt.Fragments.Settings.DeviceSnapshotFragment;
import com.valtanix.xairbt.Fragments.Settings.InfoFragment;
import com.valtanix.xairbt.Fragments.Settings.RoutingFragment;
import com.valtanix.xairbt.Fragments.Settings.SettingsFragment;
import com.valtanix.xairbt.Fragments.Settings.SnapshotFragment;

public class SettingsTabPagerAdapter extends FragmentPagerAdapter {

    /**
     * The tab order the pager uses; the switch in getItem may list cases in any order, but
     * getCount must cover 0 through 6.
     */
    public static final int ConfigureInputsTabIndex = 0;
    public static final int ConfigureOutputTabIndex = 1;
    public static final int SnapshotsTabIndex = 2;
    public static final int DeviceSnapshotsTabIndex = 3;
    public static final int SettingsTabIndex = 4;
    public static final int RoutingTabIndex = 5;
    public static final int InfoTabIndex = 6;

    /**
     * A single delegate is shared by every fragment that accepts one. It is passed in by whoever
     * creates the adapter.
     */
    private SettingsFragment.SettingsFragmentDelegate settingsDelegate;

    public SettingsTabPagerAdapter(FragmentManager fm, SettingsFragment.SettingsFragmentDelegate settingsDelegate) {
        super(fm);
        this.settingsDelegate = settingsDelegate;
    }

    /**
     * FragmentPagerAdapter reuses an existing fragment for a position without calling getItem
     * again (also the ones restored after a recreation), so setPrimaryItem attaches the delegate
     * too.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        switch (position) {

            case ConfigureInputsTabIndex:
                return ConfigureInputsFragment.newInstance();

            case ConfigureOutputTabIndex:
                return ConfigureOutputsFragment.newInstance();

            case SnapshotsTabIndex:
                return SnapshotFragment.newInstance();

            case DeviceSnapshotsTabIndex:
                return DeviceSnapshotFragment.newInstance();

            // The delegate is set at creation here, and set again in setPrimaryItem for reused
            // instances.
            case SettingsTabIndex:
                SettingsFragment settingsFragment = SettingsFragment.newInstance();
                settingsFragment.setDelegate(settingsDelegate);
                return settingsFragment;

            case InfoTabIndex:

                InfoFragment infoFragment = InfoFragment.newInstance();
                infoFragment.setDelegate(settingsDelegate);
                return infoFragment;

            case RoutingTabIndex:

                RoutingFragment routingFragment = RoutingFragment.newInstance();
                routingFragment.setDelegate(settingsDelegate);
                return routingFragment;

            // Unreachable while getCount stays 7, since positions 0 to 6 all have cases.
            default:
                return null;
        }

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // ViewPager can call setPrimaryItem several times for the same page, so setDelegate and
        // onVisibleToUser may run more than once per visit. The other four tab fragments are left
        // untouched.
        if (object instanceof SettingsFragment) { ((SettingsFragment) object).setDelegate(settingsDelegate); ((SettingsFragment) object).onVisibleToUser(); }
        else if (object instanceof InfoFragment) { ((InfoFragment) object).setDelegate(settingsDelegate); ((InfoFragment) object).onVisibleToUser(); }
        else if (object instanceof RoutingFragment) { ((RoutingFragment) object).setDelegate(settingsDelegate); ((RoutingFragment) object).onVisibleToUser(); }

    }

    @Override
    public int getCount() {

        // This must match the number of index constants above. Raising it without a new case would
        // make getItem return null for the extra position.
        return 7;
    }

}
