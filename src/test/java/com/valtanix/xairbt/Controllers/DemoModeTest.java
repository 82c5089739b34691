package com.valtanix.xairbt.Controllers;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts demo mode as the Demo button does and records every command the listeners get.
 */
public abstract class DemoModeTest {

    protected final List<XAIRCommand> received = new ArrayList<>();
    // Held here because XAIRDevice keeps its listeners weakly.
    private final XAIRController.EventListener listener = new XAIRController.EventListener() {
        @Override
        public void commandReceived(XAIRCommand command) {
            received.add(command);
        }
    };
    protected XAIRController controller;
    protected XAIRClient client;

    @Before
    public void startDemo() {
        controller = XAIRController.getInstance();
        // Each test's application has its own files directory, which gives the native core a fresh state.
        controller.initialize(RuntimeEnvironment.getApplication());
        controller.startInOfflineMode();
        controller.addListener(listener);
        controller.updateMixerState();
        client = controller.getXairClient();
        received.clear();
    }

    @After
    public void stopListening() {
        controller.removeListener(listener);
    }

    /**
     * The command types received, in order.
     */
    protected List<Integer> receivedTypes() {
        List<Integer> types = new ArrayList<>();
        for (XAIRCommand command : received) {
            types.add(command.getCommandType());
        }
        return types;
    }
}
