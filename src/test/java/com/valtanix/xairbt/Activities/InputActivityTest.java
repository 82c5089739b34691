/*
 * Drives InputActivity for input 1 in demo mode, launched with the INPUT_BUS and OUTPUT_BUS extras
 * a mixer strip gives it. Tests cover level, pan, mute, solo, phantom power, the EQ graph and its
 * overlays, and the channel popover. Each result is read back from XAIRClient and, where the
 * screen shows it, from the control or its label text. Most tests open the screen through
 * openChannelOn, which switches the channel on first. i10 launches without that step to reach the
 * off-channel popover. Model state lives in shared singletons and carries over between tests.
 */
package com.valtanix.xairbt.Activities;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtanix.xairbt.CustomUI.CircularControlView;
import com.valtanix.xairbt.CustomUI.EQGraph;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The input channel screen (jobs I1-I12) in demo mode, opened as the mixer strips open it.
 */
public class InputActivityTest extends DetailScreenTest {

    /**
     * Input 1's channel id, the key for all the client reads below.
     */
    private final int input = XAIRClient.InputBus.BUS_1.getChannelId();

    private InputActivity openChannelOn(XAIRClient.OutputBus outputBus) {
        // Switched on in the model before launch, so the screen is created for a channel that is
        // on.
        controller.updateIsOnState(input, true);
        return launch(InputActivity.class, XAIRClient.InputBus.BUS_1, outputBus);
    }

    @Test
    public void i1_levelDragSetsTheSendToThisBusOnly() {
        int mon1 = XAIRClient.OutputBus.MON1.getChannelId();
        int main = XAIRClient.OutputBus.MAIN.getChannelId();
        // Main's send is read before the screen opens, so the drag on Mon 1 can be shown to leave
        // it unchanged.
        float toMain = client.getChannelLinearScaleVolumeForInputChannelId(main, input);
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MON1);
        CircularControlView level = screen.findViewById(R.id.volumeControlView);

        // An upward drag at the center, from 80% to 30% of the height.
        drag(level, level.getWidth() / 2f, level.getHeight() * 0.8f, level.getHeight() * 0.3f);

        float sent = client.getChannelLinearScaleVolumeForInputChannelId(mon1, input);
        // The send must end above 0.3, whatever it was before.
        assertTrue("send rose to " + sent, sent > 0.3f);
        // The control must show exactly the value that was sent, within float rounding.
        assertEquals(sent, level.getValue(), 1e-4f);
        // Main's send must be untouched: a level drag on this screen writes only to the bus it was
        // opened on.
        assertEquals(toMain, client.getChannelLinearScaleVolumeForInputChannelId(main, input), 1e-6f);
    }

    @Test
    public void i2_panBarAndItsOverlaySetThePan() {
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        View pan = screen.findViewById(R.id.panControlView);

        // A horizontal drag along the pan bar's middle, from its center to 90% of its width, which
        // is to the right.
        drag(pan, pan.getWidth() * 0.5f, pan.getHeight() / 2f, pan.getWidth() * 0.9f, pan.getHeight() / 2f);
        float right = client.getChannelPandB(input);
        // Panning right gives a positive value; more than 0.2 is required.
        assertTrue("pan " + right, right > 0.2f);

        // A tap opens the overlay on its balance side; a drag to the left there pans back
        tap(pan, pan.getWidth() / 2f, pan.getHeight() / 2f);
        // The tap on the pan bar must have shown the shared overlay view.
        View overlay = screen.findViewById(R.id.overlayView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A drag from 70% to 30% of the overlay's width; the pan must fall by more than 0.2 from
        // the value reached above.
        drag(overlay, overlay.getWidth() * 0.7f, overlay.getHeight() / 2f, overlay.getWidth() * 0.3f, overlay.getHeight() / 2f);
        assertTrue(right + " -> " + client.getChannelPandB(input), client.getChannelPandB(input) < right - 0.2f);
    }

    @Test
    public void i2_panBarOverlayKeepsTheLevelOnItsLevelSide() {
        // The send to Main (0.7) and a pan at its minimum are set before launch, so the overlay's
        // level and balance sides have distinct, known values.
        controller.sendChannelMasterControlCommand(input, XAIRClient.OutputBus.MAIN.getChannelId(), 0.7f);
        controller.sendChannelBalanceCommand(input, XAIRClient.MinPandB(input));
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        View pan = screen.findViewById(R.id.panControlView);
        View overlay = screen.findViewById(R.id.overlayView);

        // Opened from the pan bar, muted there (the echo comes back): the balance side still reads the pan
        tap(pan, pan.getWidth() / 2f, pan.getHeight() / 2f);
        // The mute click is followed by idle() so the looped-back mute command arrives before the
        // label is read.
        overlay.findViewById(R.id.muteButton).performClick();
        idle();
        // The label must still show the pan, formatted as the screen formats it.
        assertEquals(Helpers.panValueString(XAIRClient.MinPandB(input), screen),
                ((TextView) overlay.findViewById(R.id.valueTextView)).getText().toString());
        // Then switched to its level side
        overlay.findViewById(R.id.togglePanModeButton).performClick();

        // On the level side the overlay's dial must show Main's 0.7, not the pan value it showed
        // before.
        CircularControlView level = overlay.findViewById(R.id.circularControlView);
        assertEquals(0.7f, level.getValue(), 1e-4f);
    }

    @Test
    public void i6_muteAndSoloButtonsToggleTheChannel() {
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        Button mute = screen.findViewById(R.id.muteButton);
        Button solo = screen.findViewById(R.id.soloButton);
        // The colour of the mute text before any click, used as the inactive reference.
        int inactive = mute.getCurrentTextColor();

        mute.performClick();
        solo.performClick();
        assertTrue(client.getChannelIsMuted(input));
        assertTrue(client.getChannelIsSolo(input));
        // An active mute must change the text colour.
        assertTrue(mute.getCurrentTextColor() != inactive);

        mute.performClick();
        assertFalse(client.getChannelIsMuted(input));
        // The second click unmutes and brings back the inactive colour.
        assertEquals(inactive, mute.getCurrentTextColor());
    }

    @Test
    public void i7_phantomPowerNeedsALongPress() {
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        Button phantom = screen.findViewById(R.id.phantomPowerButton);
        // The phantom power control must be shown for input 1.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.phantomPowerLayout).getVisibility());

        phantom.performClick();
        // A short click must not switch phantom power on.
        assertFalse(client.getChannelIsPhantomPowerOn(input));
        phantom.performLongClick();
        // Only a long press switches it on.
        assertTrue(client.getChannelIsPhantomPowerOn(input));
    }

    @Test
    public void i8_eqColumnDragSendsThatBandsGain() {
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        EQGraph graph = screen.findViewById(R.id.eqGraph);

        // Column 1 (Lo Mid) dragged far down: its band reaches the bottom of the PEQ range
        float x = graph.getWidth() * 1.5f / 4f;
        // The drag ends at three times the view's height, well past its bottom edge, so the gain
        // must stop at MinPEQdB rather than go lower.
        drag(graph, x, graph.getHeight() * 0.1f, graph.getHeight() * 3f);

        assertEquals(XAIRClient.MinPEQdB(), client.getChannelGaindBForPEQId(input, XAIRClient.getPeqId(1)), 1e-4f);
        // The neighbouring band must stay at 0 dB: one column drag changes one band.
        assertEquals(0f, client.getChannelGaindBForPEQId(input, XAIRClient.getPeqId(2)), 1e-4f);
        TextView value = screen.findViewById(R.id.eqValueTextView1);
        // The value label under column 1 must show the clamped gain.
        assertEquals(Helpers.dbValueString(XAIRClient.MinPEQdB(), screen), value.getText().toString());
    }

    @Test
    public void i9_fullParametricBandOverlaySetsAndResetsTheBand() {
        // Written with commit() before launch, so the screen finds full parametric EQ on when it
        // is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Constants.EQ_FULL_PARAMETRIC, true).commit();
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        EQGraph graph = screen.findViewById(R.id.eqGraph);
        // The band behind column 2, which the tap below targets.
        int band = XAIRClient.getPeqId(2);

        // With the width split into four columns, 2.5/4 is the middle of column 2 (counting from
        // 0).
        tap(graph, graph.getWidth() * 2.5f / 4f, graph.getHeight() / 2f);
        View overlay = screen.findViewById(R.id.peqOverlayView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        CircularControlView gain = overlay.findViewById(R.id.gainCircularControlView);
        // An upward drag on the overlay's gain dial, from 80% to 20% of its height.
        drag(gain, gain.getWidth() / 2f, gain.getHeight() * 0.8f, gain.getHeight() * 0.2f);
        // The band's gain must rise above 3 dB.
        assertTrue(client.getChannelGaindBForPEQId(input, band) > 3f);

        overlay.findViewById(R.id.resetBandLayout).performClick();
        // Reset brings the band back to 0 dB.
        assertEquals(0f, client.getChannelGaindBForPEQId(input, band), 1e-4f);
    }

    @Test
    public void eqOverlayShowsOnlyTheBandsGain() {
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        View level = screen.findViewById(R.id.volumeControlView);
        View overlay = screen.findViewById(R.id.overlayView);
        EQGraph graph = screen.findViewById(R.id.eqGraph);
        // The level overlay opened and closed first, then the Low band's overlay
        tap(level, level.getWidth() / 2f, level.getHeight() / 2f);
        // A tap near the overlay's corner closes the level overlay before the EQ one is opened.
        tap(overlay, 5, 5);
        // 10% of the width falls in column 0, the Low band.
        tap(graph, graph.getWidth() * 0.1f, graph.getHeight() / 2f);
        TextView value = overlay.findViewById(R.id.valueTextView);
        // The gain text as first shown, used as the reference for after the mute.
        String gain = value.getText().toString();

        // Its mute button: the echo must not write the level into it
        overlay.findViewById(R.id.muteButton).performClick();
        idle();
        assertTrue(client.getChannelIsMuted(input));
        // The text must still be the band's gain after the looped-back mute command.
        assertEquals(gain, value.getText().toString());
    }

    @Test
    public void i10_offChannelOpensThePopoverWhichRenamesAndSwitchesOn() {
        // No openChannelOn here, and the test expects the channel to be off: the gray cover shows
        // and a popover opens.
        InputActivity screen = launch(InputActivity.class, XAIRClient.InputBus.BUS_1, XAIRClient.OutputBus.MAIN);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.grayView).getVisibility());
        // Robolectric's record of the most recent popup window, the one the screen opened on
        // launch.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();

        EditText name = content.findViewById(R.id.nameEditText);
        name.setText("Vox");
        // The name is committed by the Done action, as the keyboard sends it, before the switch-on
        // click.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        content.findViewById(R.id.switchOnButton).performClick();
        idle();

        assertEquals("Vox", client.getChannelLabel(input));
        // Both the model and the screen's label must take the new name.
        assertEquals("Vox", ((TextView) screen.findViewById(R.id.labelTextView)).getText().toString());
        assertTrue(client.getChannelIsOn(input));
        // Once the channel is on, the gray cover is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.grayView).getVisibility());
    }

    @Test
    public void i11_presetFromThePopoverShowsItsEqBands() {
        InputActivity screen = openChannelOn(XAIRClient.OutputBus.MAIN);
        // Opens the channel popover, then the preset chooser and its dynamic microphone list.
        screen.findViewById(R.id.busNameLayout).performClick();
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.findViewById(R.id.chooseInputPresetLayout).performClick();
        content.findViewById(R.id.dynamicMicrophoneButton).performClick();
        idle();
        RecyclerView presets = content.findViewById(R.id.presetsRecyclerView);
        TextView lowLabel = screen.findViewById(R.id.eqLabelTextView0);

        // One preset, then another: the second one's bands show
        float[] low = new float[3];
        for (int row = 1; row <= 2; row++) {
            // Each row is clicked and the looper run before the Low band's frequency is read.
            presets.findViewHolderForAdapterPosition(row).itemView.performClick();
            idle();
            low[row] = client.getChannelFrequencyForPEQId(input, XAIRClient.getPeqId(0));
        }
        // The two presets must differ in the Low band, or the label check below would prove
        // nothing.
        assertTrue(low[1] != low[2]);
        // The Low label must show the second preset's frequency, not the first's.
        assertEquals(Helpers.frequencyValueString(low[2], screen), lowLabel.getText().toString());
        // The value labels show the second preset's gains, as the graph does
        for (int i = 0; i < XAIRClient.getPeqCount(); i++) {
            // The cast truncates toward zero, so -3.7 dB is expected to read as -3.
            int gain = (int) client.getChannelGaindBForPEQId(input, XAIRClient.getPeqId(i));
            // Looks up eqValueTextView0, eqValueTextView1 and so on by name in R.id.
            TextView value = screen.findViewById(Helpers.getResId("eqValueTextView" + i, R.id.class));
            assertEquals(Helpers.dbValueString(gain, screen), value.getText().toString());
        }
    }
}
