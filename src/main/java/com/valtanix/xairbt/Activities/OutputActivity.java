/*
 * Shows one output bus of the mixer (main or either monitor) with level, balance and limiter knobs
 * and a graphic EQ. Input from the knobs, the EQ graph and the overlays goes through delegates to
 * XAIRController send and update calls, most of them only when canSendValues() allows. Mixer
 * traffic comes back through an EventListener that is registered only while the screen is resumed,
 * and it refreshes controls from the XAIRClient singleton. Tapping a knob or an EQ column opens an
 * overlay, and two runnables record which overlay value must follow meter or command events. The
 * bus is read once from the intent, and its channel id addresses every read and write.
 */
package com.valtanix.xairbt.Activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.CircularControlView;
import com.valtanix.xairbt.CustomUI.EQGraph;
import com.valtanix.xairbt.CustomUI.EQOverlayView;
import com.valtanix.xairbt.CustomUI.OverlayView;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

import java.util.ArrayList;

public class OutputActivity extends BluetoothBaseActivity implements EQGraph.EQValueChangeListener, EQOverlayView.EQOverlayViewDelegate {

    /**
     * Intent extra key. onCreate casts the serializable extra under it to XAIRClient.OutputBus and
     * finishes for any bus other than MAIN, MON1 or MON2.
     */
    public static final String OUTPUT_BUS = "OUTPUT_BUS";

    private static final String TAG = "OutputActivity";

    private OverlayView overlayView;
    private View topLayout;
    private View bottomLayout;
    private TextView nameTextView;
    private ArrayList<TextView> eqValueTextViewsArray;
    private ArrayList<TextView> eqLabelTextViewsArray;
    private TextView balanceTextView;
    private CircularControlView volumeControlView;
    private CircularControlView balanceControlView;
    private CircularControlView limiterControlView;
    private EQGraph eqGraph;
    private EQOverlayView geqOverlayView;

    /**
     * True for MON1 and MON2. Mono buses hide the balance controls, and initValues skips loading
     * their balance value.
     */
    private boolean isMono;

    /**
     * Its channel id is used for every command sent and every value read on this screen.
     */
    private XAIRClient.OutputBus outputBus;
    /**
     * Resolved from the bus's primary colour resource and reused to tint the knobs and every
     * overlay opened from here.
     */
    private int busColour;

    private XAIRController.EventListener eventListener;

    /**
     * Non-null only after the limiter overlay was opened, so that onMetersUpdated also pushes gain
     * reduction into it. Opening any other overlay clears it.
     */
    private Runnable updateOverlayViewGainReductionRunnable;
    /**
     * Non-null only after the level overlay was opened, so that a received master command also
     * moves the overlay's value. Opening any other overlay clears it.
     */
    private Runnable updateOverlayViewValueRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Helpers.setDisplayMetrics(this);

        setContentView(R.layout.activity_output);

        // Get views
        topLayout = findViewById(R.id.topLayout);
        bottomLayout = findViewById(R.id.bottomLayout);
        eqGraph = findViewById(R.id.eqGraph);
        nameTextView = findViewById(R.id.nameTextView);
        balanceTextView = findViewById(R.id.balanceTextView);
        volumeControlView = findViewById(R.id.volumeControlView);
        balanceControlView = findViewById(R.id.balanceControlView);
        limiterControlView = findViewById(R.id.limiterControlView);
        overlayView = findViewById(R.id.overlayView);
        geqOverlayView = findViewById(R.id.geqOverlayView);

        // Prepare EQ text view lists
        eqValueTextViewsArray = new ArrayList<>(XAIRClient.getGeqCount());
        eqLabelTextViewsArray = new ArrayList<>(XAIRClient.getGeqCount());

        // Get output bus
        outputBus = (XAIRClient.OutputBus) getIntent().getSerializableExtra(OUTPUT_BUS);

        // For any other bus the activity finishes and returns early, so none of the views below
        // are configured and no listener is created.
        switch (outputBus) {
            case MAIN:
                nameTextView.setText(R.string.main);
                isMono = false;
                break;
            case MON1:
                nameTextView.setText(R.string.monitor_1);
                isMono = true;
                break;
            case MON2:
                nameTextView.setText(R.string.monitor_2);
                isMono = true;
                break;
            default:
                finish();
                return;
        }

        for (int i = 0; i < XAIRClient.getGeqCount(); i++) {
            // Views are found by generated id name, so the layout needs ids suffixed 0 up to
            // getGeqCount() minus one. With a count of 3 those are eqValueTextView0, 1 and 2, and
            // the same for the label views.
            eqValueTextViewsArray.add(findViewById(Helpers.getResId("eqValueTextView" + i, R.id.class)));
            eqLabelTextViewsArray.add(findViewById(Helpers.getResId("eqLabelTextView" + i, R.id.class)));
        }

        // Hide balance for mono buses
        if (isMono) {
            balanceTextView.setVisibility(View.GONE);
            balanceControlView.setVisibility(View.GONE);
        }

        eqGraph.initEQ(XAIRClient.getGeqCount(), this);
        // The graph is drawn only when the full-parametric preference is off. With it on,
        // eqTappedAtColumn opens the parametric overlay instead.
        eqGraph.setRenderGraph(!Helpers.getEQFullParametric(this));

        // Colour elements
        busColour = getResources().getColor(outputBus.getPrimaryColourResourceId());
        nameTextView.setTextColor(busColour);
        volumeControlView.setFillColour(busColour);
        balanceControlView.setFillColour(busColour);
        limiterControlView.setFillColour(busColour);

        // Set bounds
        volumeControlView.setValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
        volumeControlView.setMeterValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
        balanceControlView.setValueBounds(XAIRClient.MinPandB(outputBus.getChannelId()), XAIRClient.MaxPandB(outputBus.getChannelId()));
        limiterControlView.setValueBounds(XAIRClient.MinLimiterdB(outputBus.getChannelId()), XAIRClient.MaxLimiterdB(outputBus.getChannelId()));
        limiterControlView.setGainReductionValueBounds(XAIRClient.MinGainReduction(), XAIRClient.MaxGainReduction());
        eqGraph.setValueBounds(XAIRClient.MinGEQdB(), XAIRClient.MaxGEQdB());

        // Set control view delegates
        volumeControlView.setDelegate(new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float value) {
                if (XAIRController.getInstance().canSendValues()) {
                    XAIRController.getInstance().sendChannelMasterControlCommand(outputBus.getChannelId(), outputBus.getChannelId(), value);
                }
            }

            @Override
            public void circularControlViewStoppedDragging() {
            }

            @Override
            public void circularControlViewTapped() {
                if (XAIRController.getInstance().canSendValues()) {
                    overlayView.showView(OverlayView.OverlayViewMode.ROTARY, getString(R.string.level), busColour, volumeControlView.getValue(), XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue(), false, false, false, true, new OverlayView.SimpleOverlayViewDelegate() {
                        @Override
                        public void overlayViewValueChanged(float value) {
                            circularControlViewValueChanged(value);
                        }
                    });
                    // Registered so that a master command received while this overlay is open also
                    // updates its value (see commandReceived).
                    updateOverlayViewValueRunnable = new Runnable() {
                        @Override
                        public void run() {
                            overlayView.setValue(volumeControlView.getValue());
                        }
                    };
                    updateOverlayViewGainReductionRunnable = null;
                }
            }

            @Override
            public String circularControlViewValueString(float value) {
                // The knob holds a linear-scale position, which is converted to dB only for
                // display.
                return Helpers.dbValueString(XAIRClient.getInstance().LinearScaleVolumeTodB(value), OutputActivity.this);
            }
        });
        balanceControlView.setDelegate(new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float value) {
                if (XAIRController.getInstance().canSendValues()) {
                    XAIRController.getInstance().sendChannelBalanceCommand(outputBus.getChannelId(), value);
                }
            }

            @Override
            public void circularControlViewStoppedDragging() {
            }

            @Override
            public void circularControlViewTapped() {
                if (XAIRController.getInstance().canSendValues()) {
                    overlayView.showView(OverlayView.OverlayViewMode.PAN_ROTARY, getString(R.string.balance), busColour, balanceControlView.getValue(), XAIRClient.MinPandB(outputBus.getChannelId()), XAIRClient.MaxPandB(outputBus.getChannelId()), false, false, false, new OverlayView.SimpleOverlayViewDelegate() {
                        @Override
                        public void overlayViewValueChanged(float value) {
                            circularControlViewValueChanged(value);
                        }
                    });
                    // Balance needs neither runnable, so both are cleared. This stops an earlier
                    // level or limiter overlay's refresh from writing into this one.
                    updateOverlayViewValueRunnable = null;
                    updateOverlayViewGainReductionRunnable = null;
                }
            }

            @Override
            public String circularControlViewValueString(float value) {
                return Helpers.panValueString(value, OutputActivity.this);
            }
        });
        limiterControlView.setDelegate(new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float value) {
                if (XAIRController.getInstance().canSendValues()) {
                    XAIRController.getInstance().sendChannelLimiterCommand(outputBus.getChannelId(), value);
                }
            }

            @Override
            public void circularControlViewStoppedDragging() {
            }

            @Override
            public void circularControlViewTapped() {
                if (XAIRController.getInstance().canSendValues()) {
                    overlayView.showView(OverlayView.OverlayViewMode.ROTARY, getString(R.string.limiter), busColour, limiterControlView.getValue(), XAIRClient.MinLimiterdB(outputBus.getChannelId()), XAIRClient.MaxLimiterdB(outputBus.getChannelId()), false, false, false, new OverlayView.SimpleOverlayViewDelegate() {
                        @Override
                        public void overlayViewValueChanged(float value) {
                            circularControlViewValueChanged(value);
                        }
                    });
                    updateOverlayViewValueRunnable = null;
                    // Gain reduction changes with the meters, so onMetersUpdated runs this
                    // runnable while the limiter overlay is the one most recently opened.
                    updateOverlayViewGainReductionRunnable = new Runnable() {
                        @Override
                        public void run() {
                            overlayView.setGainReductionValue(XAIRClient.getInstance().getChannelGainReduction(outputBus.getChannelId()));
                        }
                    };
                }
            }

            @Override
            public String circularControlViewValueString(float value) {
                // Unlike level, the limiter value is already in dB and is formatted directly.
                return Helpers.dbValueString(value, OutputActivity.this);
            }
        });

        // Listen to meter updates and received commands
        eventListener = new XAIRController.EventListener() {
            @Override
            public void onMetersUpdated() {
                XAIRClient xairClient = XAIRClient.getInstance();
                // Only the left meter value feeds the level knob's meter, on mono and stereo buses
                // alike.
                volumeControlView.setMeterValue(xairClient.getChannelLinearScaleLeftMeterdB(outputBus.getChannelId()));
                limiterControlView.setGainReductionValue(xairClient.getChannelGainReduction(outputBus.getChannelId()));
                if (updateOverlayViewGainReductionRunnable != null) {
                    updateOverlayViewGainReductionRunnable.run();
                }
            }

            @Override
            public void commandReceived(final XAIRCommand xairCommand) {
                // Every view update for a received command is posted through runOnUiThread, so it
                // runs on the UI thread whatever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        XAIRClient xairClient = XAIRClient.getInstance();
                        // Commands for other channels are ignored. The exception is a mixer-state
                        // command, which reloads every control through initValues whatever its
                        // channel id. Values are read back from the XAIRClient singleton rather
                        // than taken from the command.
                        if (xairCommand.getChannelId() == outputBus.getChannelId() && xairCommand.getCommandType() != XAIRClient.CommandTypeMixerState()) {
                            if (xairCommand.getCommandType() == XAIRClient.CommandTypeChannelMaster()) {
                                volumeControlView.setValue(xairClient.getChannelLinearScaleVolume(outputBus.getChannelId()), false);
                                if (updateOverlayViewValueRunnable != null) {
                                    updateOverlayViewValueRunnable.run();
                                }
                            } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeChannelLimiter()) {
                                limiterControlView.setValue(xairClient.getChannelLimiterdB(outputBus.getChannelId()), false);
                            } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeChannelPan()) {
                                balanceControlView.setValue(xairClient.getChannelPandB(outputBus.getChannelId()), false);
                            } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeChannelGEQ()) {
                                // A single GEQ command maps its band id back to a column,
                                // refreshes only that column, and then refreshes the parametric
                                // overlay's fields.
                                int eqIndex = XAIRClient.getGeqIndex(xairCommand.getGeqId());
                                updateEQViewValues(eqIndex);
                                updateGEQOverlayViewValues();
                            } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeOutputChannelState()) {
                                // An output-channel-state command refreshes every EQ column at
                                // once.
                                updateEQViewValues();
                                updateGEQOverlayViewValues();
                            }
                        } else if (xairCommand.getCommandType() == XAIRClient.CommandTypeMixerState()) {
                            initValues();
                        }
                    }
                });
            }
        };

        // The parametric overlay reports gain, width and frequency through the
        // EQOverlayViewDelegate methods below. Its frequency uses the same linear-scale bounds as
        // the level knob.
        geqOverlayView.setDelegate(this);
        geqOverlayView.setChannelId(outputBus.getChannelId());
        geqOverlayView.setGainBounds(XAIRClient.MinGEQdB(), XAIRClient.MaxGEQdB());
        geqOverlayView.setWidthBounds(XAIRClient.MinGEQQValue(), XAIRClient.MaxGEQQValue());
        geqOverlayView.setFrequencyBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is added before the state request, so that any mixer-state command that
        // follows can reach initValues.
        XAIRController.getInstance().addListener(eventListener);
        XAIRController.getInstance().updateMixerState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the listener stops meter and command events from updating views while the
        // screen is paused.
        XAIRController.getInstance().removeListener(eventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        XAIRController.getInstance().removeListener(eventListener);
    }

    // Button/tap handlers

    public void backButtonPressed(View view) {
        finish();
    }

    // EQGraph.EQValueChangeListener

    @Override
    public void eqValueChanged(int column, float value) {
        // The value label and the send are both skipped when sending is not allowed. When allowed,
        // the label shows the new gain straight away, and the column is converted to a band id for
        // the send.
        if (XAIRController.getInstance().canSendValues()) {
            eqValueTextViewsArray.get(column).setText(Helpers.dbValueString(value, this));
            XAIRController.getInstance().updateGeqGaindB(outputBus.getChannelId(), XAIRClient.getGeqId(column), value);
        }
    }

    @Override
    public void eqTappedAtColumn(int column) {
        if (XAIRController.getInstance().canSendValues()) {
            // The same preference read in onCreate chooses between the parametric overlay and the
            // simple gain overlay.
            if (Helpers.getEQFullParametric(this)) {
                openEQOverlayViewForEQ(column);
            } else {
                openOverlayViewForEQ(column);
            }
        }
    }

    @Override
    public void eqColumnStoppedDragging(int column) {
    }

    // BluetoothBaseActivity

    @Override
    protected void onConnected() {
        super.onConnected();

        // On connect, the controller is given this screen's output channel id first, and then the
        // mixer state is requested.
        XAIRController.getInstance().setOutputChannelId(outputBus.getChannelId());
        XAIRController.getInstance().updateMixerState();
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();

        // Any open knob overlay is closed when the connection drops.
        overlayView.closeOverlayView();
    }

    // EQOverlayViewDelegate

    @Override
    public void eqOverlayViewGainChanged(float value, int column) {
        // The index supplied by the overlay is forwarded unchanged, and unlike eqValueChanged
        // there is no canSendValues() check here.
        XAIRController.getInstance().updateGeqGaindB(outputBus.getChannelId(), column, value);
    }

    @Override
    public void eqOverlayViewWidthChanged(float value, int column) {
        XAIRController.getInstance().updateGeqQValue(outputBus.getChannelId(), column, value);
    }

    @Override
    public void eqOverlayViewFrequencyChanged(float value, int column) {
        // Log scale is used only when full range is off for this band. updateGEQOverlayViewValues
        // applies the same rule when reading the frequency back.
        boolean useLogScale = !Helpers.getEQFullRange(this, true, outputBus.getChannelId(), column);
        XAIRController.getInstance().updateLinearScaleGeqFrequency(outputBus.getChannelId(), column, value, useLogScale);
    }

    @Override
    public void eqOverlayViewFinished() {
    }

    @Override
    public void resetBandClicked(int column) {
        XAIRController.getInstance().resetGEQ(outputBus.getChannelId(), column);
    }

    @Override
    public void resetEQClicked() {
        XAIRController.getInstance().resetGEQ(outputBus.getChannelId());
    }

    @Override
    public void fullRangeClicked(int column) {
        // Flips the stored full-range flag for this channel and band. Later frequency sends and
        // reads pick up the new value.
        boolean isFullRange = Helpers.getEQFullRange(this, true, outputBus.getChannelId(), column);
        Helpers.putEQFullRange(this, true, outputBus.getChannelId(), column, !isFullRange);
    }

    // Private methods

    private void initValues() {
        // Loads level, balance (stereo buses only) and limiter from the controller's client, then
        // every EQ column. The parametric overlay is not refreshed here.
        XAIRClient xairClient = XAIRController.getInstance().getXairClient();
        volumeControlView.setValue(xairClient.getChannelLinearScaleVolume(outputBus.getChannelId()), false);
        if (!isMono) {
            balanceControlView.setValue(xairClient.getChannelPandB(outputBus.getChannelId()), false);
        }
        limiterControlView.setValue(xairClient.getChannelLimiterdB(outputBus.getChannelId()), false);

        updateEQViewValues();
    }

    private void updateGEQOverlayViewValues() {
        // All three values are read for whichever band id the overlay currently holds, so that id
        // has to be set first, as openEQOverlayViewForEQ does.
        boolean useLogScale = !Helpers.getEQFullRange(this, true, outputBus.getChannelId(), geqOverlayView.getEqId());
        geqOverlayView.setGain(XAIRClient.getInstance().getChannelGaindBForGEQId(outputBus.getChannelId(), geqOverlayView.getEqId()));
        geqOverlayView.setWidth(XAIRClient.getInstance().getChannelQValueForGEQId(outputBus.getChannelId(), geqOverlayView.getEqId()));
        geqOverlayView.setFrequency(XAIRClient.getInstance().getChannelLinearScaleFrequencyForGEQId(outputBus.getChannelId(), geqOverlayView.getEqId(), useLogScale));
    }

    private void updateEQViewValues(int column) {
        int eqId = XAIRClient.getGeqId(column);
        // The gain is cast to int before it is plotted and shown, which truncates toward zero: 2.7
        // dB shows as 2 and -2.7 dB as -2.
        int gainDb = (int) XAIRClient.getInstance().getChannelGaindBForGEQId(outputBus.getChannelId(), eqId);
        eqGraph.setValue(column, gainDb);
        eqValueTextViewsArray.get(column).setText(Helpers.dbValueString(gainDb, this));
        eqLabelTextViewsArray.get(column).setText(Helpers.frequencyValueString(XAIRClient.getInstance().getChannelFrequencyForGEQId(outputBus.getChannelId(), eqId), this));

        // The label is white only when both the frequency and the Q of the band are at their
        // defaults. A change to either one switches it to tapTempoColour.
        int textColourResId = (XAIRClient.getInstance().isDefaultChannelFrequencyForGEQId(outputBus.getChannelId(), eqId) && XAIRClient.getInstance().isDefaultChannelQValueForGEQId(outputBus.getChannelId(), eqId)) ? R.color.white: R.color.tapTempoColour;
        eqLabelTextViewsArray.get(column).setTextColor(ContextCompat.getColor(this, textColourResId));

        // Each end point of the graph is centered when the Q of the band named by GEQIDFrequency63
        // or GEQIDFrequency16000 is non-zero. Both checks run again on every column refresh.
        eqGraph.setLeftPointCentered(XAIRClient.getInstance().getChannelQValueForGEQId(outputBus.getChannelId(), XAIRClient.GEQIDFrequency63()) != 0f);
        eqGraph.setRightPointCentered(XAIRClient.getInstance().getChannelQValueForGEQId(outputBus.getChannelId(), XAIRClient.GEQIDFrequency16000()) != 0f);
    }

    private void updateEQViewValues() {
        for (int i = 0; i < XAIRClient.getGeqCount(); i++) {
            updateEQViewValues(i);
        }
    }

    private void openOverlayViewForEQ(final int column) {
        // Changes in this overlay go through eqValueChanged, so they pass the same send check and
        // also update the value label. The title is taken from GEQ_HEADERS at the column index.
        overlayView.showView(OverlayView.OverlayViewMode.EQ, getString(Constants.GEQ_HEADERS[column]), busColour, eqGraph.getValue(column), XAIRClient.MinGEQdB(), XAIRClient.MaxGEQdB(), false, false, false, new OverlayView.SimpleOverlayViewDelegate() {
            @Override
            public void overlayViewValueChanged(float value) {
                eqValueChanged(column, value);
            }
        });
        // Clearing both runnables keeps level or gain-reduction refreshes from writing into the EQ
        // overlay.
        updateOverlayViewValueRunnable = null;
        updateOverlayViewGainReductionRunnable = null;
    }

    private void openEQOverlayViewForEQ(int column) {
        // The column is converted to a band id, and that id is what the overlay stores and what
        // the full-range lookup uses.
        int eqId = XAIRClient.getGeqId(column);
        geqOverlayView.setEqId(eqId);
        geqOverlayView.setIsPEQ(false);
        geqOverlayView.setFullRange(Helpers.getEQFullRange(this, true, outputBus.getChannelId(), eqId));
        // Values are loaded before the overlay is shown, so it opens with the band's current gain,
        // width and frequency.
        updateGEQOverlayViewValues();
        geqOverlayView.showOverlayView();
    }
}
