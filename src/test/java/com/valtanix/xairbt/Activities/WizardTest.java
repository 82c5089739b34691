/*
 * Tests the setup wizard screens (WizardActivity, WizardSetupActivity and WizardOverviewActivity)
 * against a fresh offline XAIRController, checking results on its XAIRClient. A test either
 * launches WizardActivity and follows the intent it starts, or builds the setup intent directly
 * with startSetup. chooseAndApply then picks a preset row and presses next twice.
 * takeBothCondenserInputs assigns condenser presets through the controller, so the screens find
 * those inputs taken. Every launched screen is recorded and run down after the test.
 */
package com.valtanix.xairbt.Activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.DeviceView;
import com.valtanix.xairbt.Models.WizardChannelSetup;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup wizard's jobs in demo mode: pick a source type, choose a preset, apply it, add another,
 * reset, and inspect or remove an input in the overview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WizardTest {

    /**
     * Source type ids passed to the client when asking for free inputs and presets.
     */
    private static final int DYN = XAIRClient.InputTypeDynamicMic();
    private static final int COND = XAIRClient.InputTypeCondensorMic();

    /**
     * Every screen launched by a test, so closeScreens can run each one down even when the test
     * fails partway.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private XAIRController controller;
    private XAIRClient client;

    @Before
    public void startDemo() {
        controller = XAIRController.getInstance();
        // Each test's application has its own files directory, which gives the native core a fresh state.
        controller.initialize(RuntimeEnvironment.getApplication());
        controller.startInOfflineMode();
        controller.updateMixerState();
        client = controller.getXairClient();
    }

    @After
    public void closeScreens() {
        // A screen left resumed keeps its connection listener on the shared controller.
        for (ActivityController<?> activity : launched) {
            activity.pause().stop().destroy();
        }
    }

    private Activity launch(Class<? extends Activity> screen, Intent intent) {
        // setup brings the screen up to resumed before it is recorded.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(screen, intent).setup();
        launched.add(activity);
        return activity.get();
    }

    private static void idle() {
        // Long enough for the pager's smooth scroll and the wizard's 200 ms refresh.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static View findByText(View view, int textId) {
        // Compares displayed text with the string resource, searching depth-first and returning
        // the first match, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(view.getResources().getString(textId))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), textId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What WizardActivity.startSetupActivity sends for a source type. */
    private Activity startSetup(int type, boolean phantom) {
        WizardChannelSetup setup = new WizardChannelSetup();
        setup.setSelectedChannelType(type);
        setup.setPhantomPowerOn(phantom);
        // Both the free channel and the side of it to use come from the client, so the intent
        // matches the current assignments.
        setup.setNextAvailableChannelID(client.getNextAvailableInputChannelIdOfType(type, false));
        setup.setShouldUseRight(client.getShouldUseRightOfNextAvailableInputChannelIdOfType(type, false));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardSetupActivity.class);
        // WIZARD_CHANNEL_SETUP is the key that w1 reads back from the intent the wizard starts.
        intent.putExtra("WIZARD_CHANNEL_SETUP", setup);
        return launch(WizardSetupActivity.class, intent);
    }

    /** Chooses the preset row (1 is the first preset) and presses next until the last page. */
    private void chooseAndApply(Activity activity, int row) {
        RecyclerView presets = activity.findViewById(R.id.presetsRecyclerView);
        // The adapter has one more row than there are presets (see w6), and row 2 shows preset
        // index 1, so row 1 is the first preset.
        presets.getChildAt(row).performClick();
        activity.findViewById(R.id.nextButton).performClick();
        // Each next press is followed by idle, so the pager finishes scrolling before the next
        // press.
        idle();
        activity.findViewById(R.id.nextButton).performClick();
        idle();
    }

    /** Takes both phantom-powered inputs, as two condenser assignments would. */
    private void takeBothCondenserInputs() {
        for (int i = 0; i < 2; i++) {
            // Asked inside the loop: once the first input is assigned, the next free condenser
            // input is a different one.
            int channel = client.getNextAvailableInputChannelIdOfType(COND, false);
            controller.loadInputChannelPreset(channel, client.getInputChannelPresetIdAtIndex(0, COND), COND, true, false, true);
        }
    }

    @Test
    public void w1PickATypeOpensSetupWithTheChannelSetup() {
        Activity wizard = launch(WizardActivity.class, null);
        wizard.findViewById(R.id.condenserMicrophoneButton).performClick();
        // The phantom power question: Yes.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(WizardSetupActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code the wizard uses when it starts setup.
        assertEquals(6969, started.requestCode);
        WizardChannelSetup setup = (WizardChannelSetup) started.intent.getSerializableExtra("WIZARD_CHANNEL_SETUP");
        assertEquals(COND, setup.getSelectedChannelType());
        assertTrue(setup.isPhantomPowerOn());
        // From a fresh state, the first free condenser input is input 1.
        assertEquals(XAIRClient.InputChannel1Id(), setup.getNextAvailableChannelID());
    }

    @Test
    public void w3ResetMakesEveryTypeAvailableAgain() {
        takeBothCondenserInputs();
        Activity wizard = launch(WizardActivity.class, null);
        View condenser = wizard.findViewById(R.id.condenserMicrophoneButton);
        // With both condenser inputs taken, the condenser choice is disabled.
        assertFalse(condenser.isEnabled());

        findByText(wizard.getWindow().getDecorView(), R.string.reset_assignment).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Reset makes the condenser choice available again and switches input 1 off.
        assertTrue(condenser.isEnabled());
        assertFalse(client.getChannelIsOn(XAIRClient.InputChannel1Id()));
    }

    @Test
    public void w6ChooseAPresetShowsItsDetails() {
        Activity activity = startSetup(DYN, false);
        RecyclerView presets = activity.findViewById(R.id.presetsRecyclerView);
        // The list has one row more than the client's preset count.
        assertEquals(client.getNumberOfInputChannelPresets(DYN) + 1, presets.getAdapter().getItemCount());

        // Child 2 shows preset index 1 with its two-digit, 1-based number: 02.
        presets.getChildAt(2).performClick();

        TextView selected = activity.findViewById(R.id.selectedPresetTextView);
        assertEquals("02 " + client.getInputChannelPresetNameAtIndex(1, DYN), selected.getText().toString());
        TextView details = activity.findViewById(R.id.presetDetailsTextView);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(client.getInputChannelPresetDescriptionAtIndex(1, DYN), details.getText().toString());
    }

    @Test
    public void w8ApplySwitchesTheChannelOnWithThePreset() {
        Activity activity = startSetup(COND, true);
        // Row 1 applies preset index 0, which the checks below read back.
        chooseAndApply(activity, 1);

        int input1 = XAIRClient.InputChannel1Id();
        int presetId = client.getInputChannelPresetIdAtIndex(0, COND);
        assertTrue(client.getChannelIsOn(input1));
        assertEquals(presetId, client.getSelectedPresetId(input1));
        assertEquals(client.getInputChannelPresetLabelWithPresetId(presetId), client.getChannelLabel(input1));
        assertEquals(COND, client.getSelectedChannelType(input1));
        // The phantom power answer reaches the channel.
        assertTrue(client.getChannelIsPhantomPowerOn(input1));
        // The next button is hidden on the last page, showing the apply step was reached.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nextButton).getVisibility());
    }

    @Test
    public void w9AddAnotherReturnsToTheWizard() {
        Activity wizard = launch(WizardActivity.class, null);
        // Dynamic microphones start setup with no phantom power question, so the started intent
        // can be taken straight away.
        wizard.findViewById(R.id.dynamicMicrophoneButton).performClick();
        Intent setupIntent = shadowOf(wizard).getNextStartedActivityForResult().intent;
        Activity activity = launch(WizardSetupActivity.class, setupIntent);
        chooseAndApply(activity, 1);
        // The condenser inputs are taken after the wizard was built, so a disabled condenser
        // button below can only come from a fresh read.
        takeBothCondenserInputs();

        findByText(activity.getWindow().getDecorView(), R.string.wizard_add_another).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("WIZARD_OVERVIEW_ADD_ANOTHER", false));
        // The wizard stays open and reads the free inputs again.
        shadowOf(wizard).receiveResult(setupIntent, Activity.RESULT_OK, result);
        assertFalse(wizard.isFinishing());
        assertFalse(wizard.findViewById(R.id.condenserMicrophoneButton).isEnabled());
    }

    @Test
    public void w10RemoveAnInputInTheOverview() {
        Activity setup = startSetup(DYN, false);
        // Read before applying, because once the preset is applied this channel is no longer the
        // next free one.
        int channel = client.getNextAvailableInputChannelIdOfType(DYN, false);
        chooseAndApply(setup, 1);
        Activity overview = launch(WizardOverviewActivity.class, null);
        DeviceView deviceView = overview.findViewById(R.id.deviceView);

        // Clicking the left image opens a popup dialog that shows the channel's preset name.
        deviceView.getLeftImageViewByChannelId(channel).performClick();
        idle();
        View popup = ShadowDialog.getLatestDialog().findViewById(R.id.presetNameTextView);
        assertEquals(client.getInputChannelPresetNameAtIndex(0, DYN), ((TextView) popup).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.removeButton).performClick();
        idle();

        assertFalse(client.getChannelIsLeftOn(channel));
        // Removal switches the left side off and clears its image.
        assertNull(deviceView.getLeftImageViewByChannelId(channel).getDrawable());
    }

    @Test
    public void w11StartSessionOpensTheMixer() {
        Activity overview = launch(WizardOverviewActivity.class, null);
        findByText(overview.getWindow().getDecorView(), R.string.wizard_start_session).performClick();

        Intent started = shadowOf(overview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The overview starts the mixer screen but stays open itself.
        assertFalse(overview.isFinishing());
    }
}
