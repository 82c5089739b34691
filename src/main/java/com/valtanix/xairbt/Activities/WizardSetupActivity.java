/*
 * A three-page wizard inside a ViewPager sets up one input channel: pick a preset, see where to
 * plug the source in, then choose whether to add another connection. The WizardChannelSetup passed
 * in the launching intent is read by both page initialisers and by finishSetup, so it has to be
 * loaded before the pager builds any page. The back and next buttons move between pages and keep
 * the next button's visibility in step. Reaching the last page with next loads the chosen preset
 * into the mixer through XAIRController. The inner PagerAdapter inflates each page and calls its
 * init method, which fills the view fields that presetSelected later updates.
 */
package com.valtanix.xairbt.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtanix.xairbt.Adaptors.WizardPresetsRecyclerViewAdapter;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.WizardSetupPlugView;
import com.valtanix.xairbt.Models.WizardChannelSetup;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class WizardSetupActivity extends BluetoothBaseActivity implements WizardPresetsRecyclerViewAdapter.WizardPresetRecyclerViewAdapterDelegate {

    public static final String TAG = "WizardSetupActivity";

    public static final String WIZARD_CHANNEL_SETUP = "WIZARD_CHANNEL_SETUP";

    private WizardChannelSetup wizardChannelSetup;

    private ViewPager viewPager;
    private View nextButton;

    /**
     * Page positions used by the pager adapter and the button handlers; NUMBER_OF_PAGES must stay
     * equal to the highest position plus one.
     */
    private static final int NUMBER_OF_PAGES = 3;
    private static final int SELECT_PRESET_PAGE = 0;
    private static final int SETUP_PLUG_PAGE = 1;
    private static final int ADD_ANOTHER_PAGE = 2;

    private ImageView channelTypeImageView;
    private TextView channelTypeTextView;
    private RelativeLayout presetDetailsLayout;
    private TextView presetDetailsTextView;
    private View presetDetailsDashView;
    private TextView selectedPresetTextView;
    private ScrollView presetDetailsScrollView;
    private RecyclerView presetsRecyclerView;

    /**
     * Index into the preset list for the selected channel type, or -1 while nothing is picked;
     * written only by presetSelected and read by finishSetup.
     */
    private int selectedPresetIndex;

    private TextView setupPlugTitleTextView;
    private WizardSetupPlugView wizardSetupPlugView;


    /////////////
    // Lifecycle
    /////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_setup);
        bluetoothStatusImageView = findViewById(R.id.bluetoothStatusImageView);

        nextButton = findViewById(R.id.nextButton);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new WizardSetupViewPagerAdaptor());

        // The caller stores the setup under WIZARD_CHANNEL_SETUP; when it is missing, onCreate
        // only logs, and the page initialisers still dereference the field.
        wizardChannelSetup = (WizardChannelSetup) getIntent().getSerializableExtra(WIZARD_CHANNEL_SETUP);
        if (wizardChannelSetup == null) {
            Log.e(TAG, "onCreate: can't get wizardChannelSetup!");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    ////////////////////
    // Interface Methods
    ////////////////////

    public void backButtonPressed(View view) {

        // Back on the first page (position 0) leaves the activity. Any later page animates one
        // page back.
        if (viewPager.getCurrentItem() <= 0) {
            // first page - leave this screen
            finish();
        } else {
            // move back a page
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }

        // Only the last page hides next, so stepping back from it makes the button visible again.
        setNextButtonVisibility();

    }

    public void nextButtonPressed(View view) {

        // ADD_ANOTHER_PAGE is the last page, so pressing next there does not advance.
        if (viewPager.getCurrentItem() < ADD_ANOTHER_PAGE) {
            // The bound keeps next from moving past page 2.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }

        // Stepping from the plug page (1) to page 2 runs finishSetup in the same press, so the
        // preset is sent only after the user has seen the plug instructions.
        if (viewPager.getCurrentItem() == ADD_ANOTHER_PAGE) {

            finishSetup();
        }

        setNextButtonVisibility();

    }

    public void showOverviewPressed(View view) {
        Intent intent = new Intent(this, WizardOverviewActivity.class);
        startActivity(intent);
    }

    public void addAnotherConnectionPressed(View view) {

        Intent intent = new Intent();
        intent.putExtra(WizardActivity.WIZARD_OVERVIEW_ADD_ANOTHER, true);
        setResult(RESULT_OK, intent);
        finish();

    }

    public void dontAddAnotherConnectionPressed(View view) {
        Intent intent = new Intent(this, WizardOverviewActivity.class);
        startActivity(intent);
    }


    ///////////////
    // Convenience
    ///////////////

    private void finishSetup() {

        // The preset list index is turned into the mixer's preset id for this channel type. If no
        // preset was picked, selectedPresetIndex is -1 and is passed on as is.
        int presetId = XAIRClient.getInstance().getInputChannelPresetIdAtIndex(selectedPresetIndex, wizardChannelSetup.getSelectedChannelType());
        // Stereo uses both sides. Mono uses exactly one: with shouldUseRight false the flags are
        // left=true, right=false; with it true they are left=false, right=true.
        boolean shouldIncludeLeft = wizardChannelSetup.isStereo() || ! wizardChannelSetup.isShouldUseRight();
        boolean shouldIncludeRight = wizardChannelSetup.isStereo() || wizardChannelSetup.isShouldUseRight();

        XAIRController.getInstance().loadInputChannelPreset(wizardChannelSetup.getNextAvailableChannelID(), presetId, wizardChannelSetup.getSelectedChannelType(), shouldIncludeLeft, shouldIncludeRight, wizardChannelSetup.isPhantomPowerOn());

    }

    private void setNextButtonVisibility() {

        if (viewPager.getCurrentItem() < ADD_ANOTHER_PAGE) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on
            // the last page.
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

    }

    private void initSelectPresetPage(View view) {

        // These view references are cached in fields because presetSelected updates them later,
        // when the adapter reports a selection.
        channelTypeImageView = view.findViewById(R.id.channelTypeImageView);
        channelTypeTextView = view.findViewById(R.id.channelTypeTextView);
        presetDetailsLayout = view.findViewById(R.id.presetDetailsLayout);
        presetDetailsTextView = view.findViewById(R.id.presetDetailsTextView);
        presetDetailsDashView = view.findViewById(R.id.presetDetailsDashView);
        selectedPresetTextView = view.findViewById(R.id.selectedPresetTextView);
        presetDetailsScrollView = view.findViewById(R.id.presetDetailsScrollView);
        presetsRecyclerView = view.findViewById(R.id.presetsRecyclerView);

        // The activity acts as the adapter's delegate, so taps in the list come back through
        // presetSelected.
        WizardPresetsRecyclerViewAdapter presetsRecyclerViewAdapter = new WizardPresetsRecyclerViewAdapter(this);
        presetsRecyclerViewAdapter.setInputType(wizardChannelSetup.getSelectedChannelType());

        presetsRecyclerView.setAdapter(presetsRecyclerViewAdapter);

        channelTypeImageView.setImageResource(XAIRClient.getInputTypeIcon(wizardChannelSetup.getSelectedChannelType()));
        channelTypeTextView.setText(XAIRClient.getInputTypeName(wizardChannelSetup.getSelectedChannelType()));

        // This starts the details panel in its "no preset" state. It must run after the fields
        // above are assigned.
        presetSelected(-1);

    }

    @Override
    public void presetSelected(int index) {

        selectedPresetIndex = index;

        // The -1 state dims the panel to half opacity, hides the description and shows the dash
        // placeholder in place of the scroll view.
        if (index == -1) {
            presetDetailsLayout.setAlpha(0.5f);
            presetDetailsTextView.setVisibility(View.GONE);
            selectedPresetTextView.setText(R.string.no_preset_selected);
            presetDetailsScrollView.setVisibility(View.GONE);
            presetDetailsDashView.setVisibility(View.VISIBLE);
        }
        else {
            presetDetailsLayout.setAlpha(1.0f);
            presetDetailsTextView.setVisibility(View.VISIBLE);
            presetDetailsTextView.setText(XAIRClient.getInstance().getInputChannelPresetDescriptionAtIndex(index, wizardChannelSetup.getSelectedChannelType()));
            // The label is the 1-based index padded to two digits plus the preset name; for
            // example, index 4 gives "05 " followed by the name.
            selectedPresetTextView.setText(String.format("%02d ", index + 1) + XAIRClient.getInstance().getInputChannelPresetNameAtIndex(index, wizardChannelSetup.getSelectedChannelType()));
            presetDetailsScrollView.setVisibility(View.VISIBLE);
            presetDetailsDashView.setVisibility(View.GONE);
        }

    }

    @Override
    public void presetSelectedWithName(int id, String name) {

    }

    private void initSetupPlugPage(View view) {

        setupPlugTitleTextView = view.findViewById(R.id.setupPlugTitleTextView);
        // The please_plug_in string is formatted with the source string as its argument.
        setupPlugTitleTextView.setText(String.format(getResources().getString(R.string.please_plug_in), getResources().getString(R.string.source)));

        wizardSetupPlugView = view.findViewById(R.id.wizardSetupPlugView);

        // The plug view shows the next free input channel of the selected type. Stereo is passed
        // so the lookup can find a suitable channel.
        final int channelID = XAIRClient.getInstance().getNextAvailableInputChannelIdOfType(wizardChannelSetup.getSelectedChannelType(), wizardChannelSetup.isStereo());
        // The same left/right rule as in finishSetup, so the plug diagram matches the sides the
        // preset is loaded on.
        final boolean shouldIncludeLeftSide = wizardChannelSetup.isStereo() || ! wizardChannelSetup.isShouldUseRight();
        final boolean shouldIncludeRightSide = wizardChannelSetup.isStereo() || wizardChannelSetup.isShouldUseRight();

        wizardSetupPlugView.setChannel(channelID, shouldIncludeLeftSide, shouldIncludeRightSide, XAIRClient.getInputTypeIcon(wizardChannelSetup.getSelectedChannelType()));


    }


    //////////////
    // Data Model
    //////////////

    private class WizardSetupViewPagerAdaptor extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each position inflates its own layout. Only the first two pages need wiring, and any
            // other position falls back to the add-another layout.
            View view;
            LayoutInflater layoutInflater = LayoutInflater.from(WizardSetupActivity.this);

            switch (position) {

                case SELECT_PRESET_PAGE:
                    view = layoutInflater.inflate(R.layout.layout_wizard_setup_select_preset_page, null, false);
                    initSelectPresetPage(view);
                    break;

                case SETUP_PLUG_PAGE:
                    view = layoutInflater.inflate(R.layout.layout_wizard_setup_plug_page, null, false);
                    initSetupPlugPage(view);
                    break;

                case ADD_ANOTHER_PAGE:
                default:
                    view = layoutInflater.inflate(R.layout.layout_wizard_setup_add_another_page, null, false);
                    break;

            }

            // The view is inflated without a parent and attached here. It is also returned as the
            // page key, which is why isViewFromObject compares identity and destroyItem removes
            // the same object.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            if (object instanceof View) {
                container.removeView((View) object);
            } else {
                Log.e(TAG, "destroyItem: object not of type View");
            }

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return (object instanceof View && object == view);

        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }

    }
}
