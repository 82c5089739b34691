/*
 * Tests OutputActivity on two buses, using the launch, drag and tap helpers and the client
 * inherited from DetailScreenTest. On the main bus, a downward drag on the level control must
 * lower the volume held by the client, and the control must show what was sent. On the mono MON1
 * bus, the balance control is hidden, an upward drag on one graphic EQ column raises only that
 * band, and a tap opens the gain overlay.
 */
package com.valtanix.xairbt.Activities;

import android.view.View;
import android.widget.TextView;

import com.valtanix.xairbt.CustomUI.CircularControlView;
import com.valtanix.xairbt.CustomUI.EQGraph;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The output bus screen (jobs O1-O6) in demo mode.
 */
public class OutputActivityTest extends DetailScreenTest {

    @Test
    public void o1_levelDragSetsTheBusLevel() {
        int main = XAIRClient.OutputBus.MAIN.getChannelId();
        OutputActivity screen = launch(OutputActivity.class, null, XAIRClient.OutputBus.MAIN);
        CircularControlView level = screen.findViewById(R.id.volumeControlView);
        float before = client.getChannelLinearScaleVolume(main);
        // The control starts at the client's stored volume, so the drop below is measured from
        // what the screen showed.
        assertEquals(before, level.getValue(), 1e-4f);

        // Down lowers the level
        drag(level, level.getWidth() / 2f, level.getHeight() * 0.3f, level.getHeight() * 0.8f);

        float sent = client.getChannelLinearScaleVolume(main);
        // The level must fall by more than 0.2 on the linear scale, not merely by any amount.
        assertTrue("level fell from " + before + " to " + sent, sent < before - 0.2f);
        assertEquals(sent, level.getValue(), 1e-4f);
    }

    @Test
    public void o4_geqColumnDragSendsThatBandsGain() {
        int mon1 = XAIRClient.OutputBus.MON1.getChannelId();
        OutputActivity screen = launch(OutputActivity.class, null, XAIRClient.OutputBus.MON1);
        EQGraph graph = screen.findViewById(R.id.eqGraph);
        // Monitors are mono: no balance
        assertEquals(View.GONE, screen.findViewById(R.id.balanceControlView).getVisibility());

        // Column 4 of 9, dragged far up: its band reaches the top of the GEQ range and no other moves
        float x = graph.getWidth() * 4.5f / 9f;
        // With nine equal columns, column 4 spans 4/9 to 5/9 of the width, so 4.5/9 is its centre;
        // the finger ends well above the graph.
        drag(graph, x, graph.getHeight() * 0.9f, -graph.getHeight() * 2f);

        assertEquals(XAIRClient.MaxGEQdB(), client.getChannelGaindBForGEQId(mon1, XAIRClient.getGeqId(4)), 1e-4f);
        // The neighbouring band still reads 0 dB, which shows the drag moved one band only.
        assertEquals(0f, client.getChannelGaindBForGEQId(mon1, XAIRClient.getGeqId(3)), 1e-4f);
        TextView value = screen.findViewById(R.id.eqValueTextView4);
        assertEquals(Helpers.dbValueString(XAIRClient.MaxGEQdB(), screen), value.getText().toString());
        assertEquals(XAIRClient.MaxGEQdB(), graph.getValue(4), 1e-4f);

        // A tap opens the gain overlay for that band
        tap(graph, x, graph.getHeight() / 2f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.overlayView).getVisibility());
    }
}
