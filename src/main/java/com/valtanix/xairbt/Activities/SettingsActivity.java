/*
 * Presents the settings screens as pages of a ViewPager that are switched from a column of menu
 * TextViews. Every navigation request goes through selectTab: the launching intent, a menu click
 * and the back key all do. selectTab records the tab and highlights its menu entry. It then either
 * jumps the pager to the matching adapter index or, for the mixer tab, hands that tab back to the
 * caller as a result and finishes. The fragment at the settings page index gets this activity as
 * its delegate, so its start-page request can return to the home screen.
 */
package com.valtanix.xairbt.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valtanix.xairbt.Adaptors.SettingsTabPagerAdapter;
import com.valtanix.xairbt.Fragments.Settings.RoutingFragment;
import com.valtanix.xairbt.Fragments.Settings.SettingsFragment;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.R;

import java.util.ArrayList;

public class SettingsActivity extends BluetoothBaseActivity implements SettingsFragment.SettingsFragmentDelegate
{
	/**
	 * Intent extra key holding a Constants.SettingsPageTab. It is read on launch to pick the first
	 * page and written into the result when the screen closes toward the mixer.
	 */
	public static final String SELECTED_TAB = "SELECTED_TAB";
	private static final String TAG = "SettingsActivity";
	
	private ViewPager settingsFragmentContainer;
	private SettingsTabPagerAdapter settingsTabPagerAdaptor;
	private Constants.SettingsPageTab currentTab;
	/**
	 * The highlight code indexes this list by enum ordinal minus one, so list index i belongs to
	 * the tab whose ordinal is i + 1. The enum and these views must stay in step.
	 */
	private ArrayList<TextView> menuTabsArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		settingsFragmentContainer = findViewById(R.id.settingsFragmentContainer);
		
		menuTabsArray = new ArrayList<>(8);
		menuTabsArray.add(0, findViewById(R.id.menuConfigureInputsLinearLayout));
		menuTabsArray.add(1, findViewById(R.id.menuSnapshotsLinearLayout));
		menuTabsArray.add(2, findViewById(R.id.menuDeviceSnapshotsLinearLayout));
		menuTabsArray.add(3, findViewById(R.id.menuSettingsLinearLayout));
		menuTabsArray.add(4, findViewById(R.id.menuRoutingLinearLayout));
		menuTabsArray.add(5, findViewById(R.id.menuInfoLinearLayout));

		settingsTabPagerAdaptor = new SettingsTabPagerAdapter(getSupportFragmentManager(), this);
		settingsFragmentContainer.setAdapter(settingsTabPagerAdaptor);

		Intent activityIntent = getIntent();
		// An absent extra yields null, which falls back to the inputs page.
		Constants.SettingsPageTab selectedTab = (Constants.SettingsPageTab)activityIntent.getSerializableExtra(SELECTED_TAB);

		if (selectedTab == null)
		{
			selectedTab = Constants.SettingsPageTab.SettingsPageTab_Inputs;
		}

		selectTab(selectedTab);

		// Only the page at SettingsTabIndex is wired up. The getClass().equals checks match the
		// exact class, not subclasses, and decide which delegate setter applies.
		Fragment settingsFragment = settingsTabPagerAdaptor.getItem(SettingsTabPagerAdapter.SettingsTabIndex);

		if (settingsFragment.getClass().equals(SettingsFragment.class))
		{
			((SettingsFragment)settingsFragment).setDelegate(this);
		}

		if (settingsFragment.getClass().equals(RoutingFragment.class))
		{
			((RoutingFragment)settingsFragment).setDelegate(this);
		}
	}
	
	@Override
	public void onBackPressed()
	{
        // Back never steps through pages; it takes the mixer path in selectTab, which sets a
        // result and finishes.
        selectTab(Constants.SettingsPageTab.SettingsPageTab_Mixer);
    }
	
	/**
	 * Handles the menu views and the close button. A view with any other id only logs an error and
	 * leaves the page unchanged.
	 */
	public void clickedMenuItem(View view)
	{
		int viewId = view.getId();

		switch (viewId)
		{
		    case R.id.closeButton:
		    {
		    	selectTab(Constants.SettingsPageTab.SettingsPageTab_Mixer);
		    	break;
		    }
            case R.id.menuConfigureInputsLinearLayout:
            {
                selectTab(Constants.SettingsPageTab.SettingsPageTab_Inputs);
                break;
            }
            case R.id.menuSnapshotsLinearLayout:
            {
                selectTab(Constants.SettingsPageTab.SettingsPageTab_Snapshots);
                break;
            }
			case R.id.menuRoutingLinearLayout:
            {
                selectTab(Constants.SettingsPageTab.SettingsPageTab_Routing);
                break;
            }
			case R.id.menuDeviceSnapshotsLinearLayout:
            {
                selectTab(Constants.SettingsPageTab.SettingsPageTab_DeviceSnapshots);
                break;
            }
			case R.id.menuSettingsLinearLayout:
            {
                selectTab(Constants.SettingsPageTab.SettingsPageTab_Settings);
                break;
            }
			case R.id.menuInfoLinearLayout:
            {
                selectTab(Constants.SettingsPageTab.SettingsPageTab_Info);
                break;
            }
			default:
            {
                Log.e(TAG, "Unknown menu item clicked on!");
            }
		}
	}

	@Override
	public void startPageButtonPressed()
	{
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task is brought to the top
		// and the activities above it are removed. finish closes this screen explicitly as well.
		Intent startIntent = new Intent(this, HomeActivity.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startIntent);
		finish();
	}
	
	/**
	 * The mixer tab returns RESULT_OK with the tab in SELECTED_TAB. Every other tab jumps the
	 * pager without smooth scrolling, and inputs or any unlisted tab falls to the configure-inputs
	 * page.
	 */
	private void selectTab(Constants.SettingsPageTab tab)
	{
			currentTab = tab;
			highlightMenuItem(tab.ordinal());
			
			if (currentTab == Constants.SettingsPageTab.SettingsPageTab_Mixer)
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra(SELECTED_TAB, currentTab);
				setResult(RESULT_OK, returnIntent);
				finish();
				// Passing zero for both animations suppresses the closing transition. The call has
				// to follow finish to apply to it.
				overridePendingTransition(0, 0);
			}
			else
			{
				switch (currentTab)
				{
                    case SettingsPageTab_Snapshots:
                    {
                        settingsFragmentContainer.setCurrentItem(SettingsTabPagerAdapter.SnapshotsTabIndex, false);
                        break;
                    }
					case SettingsPageTab_Routing:
                    {
                        settingsFragmentContainer.setCurrentItem(SettingsTabPagerAdapter.RoutingTabIndex, false);
                        break;
                    }
					case SettingsPageTab_DeviceSnapshots:
					{
						settingsFragmentContainer.setCurrentItem(SettingsTabPagerAdapter.DeviceSnapshotsTabIndex, false);
						break;
					}

					case SettingsPageTab_Settings:
					{
						settingsFragmentContainer.setCurrentItem(SettingsTabPagerAdapter.SettingsTabIndex, false);
						break;
					}

					case SettingsPageTab_Info:
					{
						settingsFragmentContainer.setCurrentItem(SettingsTabPagerAdapter.InfoTabIndex, false);
						break;
					}

					default:
					{
						settingsFragmentContainer.setCurrentItem(SettingsTabPagerAdapter.ConfigureInputsTabIndex, false);
					}
				}
			}
        }
	
	/**
	 * For example, ordinal 3 gives index 2, the device snapshots entry. All entries are reset
	 * first, so an out-of-range ordinal such as 0 (index -1) leaves nothing highlighted and only
	 * logs.
	 */
	private void highlightMenuItem(int item)
	{
		item = item - 1;

		for (TextView view : menuTabsArray)
		{
			view.setBackgroundResource(R.drawable.state_menu_button);
			view.setTextColor(getResources().getColor(R.color.white));
		}

		if (item >= 0 && item < menuTabsArray.size())
		{
			TextView view = menuTabsArray.get(item);
			// The selected entry ends with an amber background and black text, since the last
			// setTextColor call wins.
			view.setBackgroundResource(R.color.amber);
			view.setTextColor(getResources().getColor(R.color.white));
			view.setTextColor(getResources().getColor(R.color.black));
		}
		else
		{
			Log.e(TAG, "Tried to highlight out of range menu item!");
		}
	}
}
