package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

/**
 * Front panel of the mixer with its 8 input sockets: combo sockets 1 to 4 for the mono channels and
 * jack sockets 5 to 8, the left and right halves of the stereo channels 5/6 and 7/8. BT/USB has no
 * socket. Each socket is an ImageView whose tag is its label ("Input 1" ... "Input 8").
 */
public class DeviceView extends LinearLayout {

    public interface DeviceViewDelegate {
        void channelPressed(int channelId, boolean isLeft, int inputNumber);
    }

    private static final int NumberOfSockets = 8;
    // The bus behind each socket, and whether the socket is the left half of it. Mono channels
    // use their left half.
    private static final XAIRClient.InputBus[] SocketInputBuses = new XAIRClient.InputBus[] {
            XAIRClient.InputBus.BUS_1, XAIRClient.InputBus.BUS_2, XAIRClient.InputBus.BUS_3, XAIRClient.InputBus.BUS_4,
            XAIRClient.InputBus.BUS_5, XAIRClient.InputBus.BUS_5, XAIRClient.InputBus.BUS_6, XAIRClient.InputBus.BUS_6 };
    private static final boolean[] SocketIsLeft = new boolean[] { true, true, true, true, true, false, true, false };

    private DeviceViewDelegate delegate;
    private int maxSocketSize;
    private int spacing;
    private ImageView[] socketImageViews = new ImageView[NumberOfSockets];
    private LinearLayout[] socketLayouts = new LinearLayout[NumberOfSockets];
    private TextView[] socketTextViews = new TextView[NumberOfSockets];

    public DeviceView(Context context) {
        super(context);
        initialize();
    }

    public DeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * The delegate may stay null; taps then do nothing.
     */
    public void setDelegate(DeviceViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The device alone: no icons, no highlights, nothing clickable.
     */
    public void setEmptyMode() {
        for (int i = 0; i < NumberOfSockets; i++) {
            socketImageViews[i].setImageDrawable(null);
            socketImageViews[i].setOnClickListener(null);
            socketImageViews[i].setClickable(false);
            setSocketHighlighted(i, false);
        }
    }

    /**
     * Each socket whose half of its channel is on shows the channel's input type icon and reports
     * a tap to the delegate. Can be called again at any time to refresh.
     */
    public void setOverviewMode() {
        setEmptyMode();

        XAIRClient client = XAIRClient.getInstance();
        for (int i = 0; i < NumberOfSockets; i++) {
            final int channelId = SocketInputBuses[i].getChannelId();
            final boolean isLeft = SocketIsLeft[i];
            final int inputNumber = i;
            boolean isOn = isLeft ? client.getChannelIsLeftOn(channelId) : client.getChannelIsRightOn(channelId);

            if (isOn) {
                socketImageViews[i].setImageResource(XAIRClient.getInputTypeIcon(client.getSelectedChannelType(channelId)));
                socketImageViews[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null) {
                            delegate.channelPressed(channelId, isLeft, inputNumber);
                        }
                    }
                });
            }
        }
    }

    /**
     * Highlights the sockets a channel's plugs go into; a mono channel has one socket for both.
     */
    public void setIndicatorMode(int channelId, boolean leftPlugConnected, boolean rightPlugConnected) {
        setEmptyMode();

        if (leftPlugConnected && getLeftSocketByChannelId(channelId) >= 0) {
            setSocketHighlighted(getLeftSocketByChannelId(channelId), true);
        }
        if (rightPlugConnected && getRightSocketByChannelId(channelId) >= 0) {
            setSocketHighlighted(getRightSocketByChannelId(channelId), true);
        }
    }

    /**
     * The channel's left socket, or null for a channel without a socket.
     */
    public ImageView getLeftImageViewByChannelId(int channelId) {
        int socket = getLeftSocketByChannelId(channelId);
        return socket >= 0 ? socketImageViews[socket] : null;
    }

    /**
     * The channel's right socket; a mono channel returns its only socket.
     */
    public ImageView getRightImageViewByChannelId(int channelId) {
        int socket = getRightSocketByChannelId(channelId);
        return socket >= 0 ? socketImageViews[socket] : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On a narrow screen (a phone held upright) the sockets shrink so that all 8 fit.
        int socketSize = maxSocketSize;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int spareWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight() - spacing * (3 * NumberOfSockets + 4);
            socketSize = Math.max(maxSocketSize / 2, Math.min(maxSocketSize, spareWidth / NumberOfSockets));
        }
        for (ImageView socketImageView : socketImageViews) {
            socketImageView.getLayoutParams().width = socketSize;
            socketImageView.getLayoutParams().height = socketSize;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Builds the panel and its sockets once; the modes only change their content.
     */
    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.background_device_view);

        maxSocketSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        for (int i = 0; i < NumberOfSockets; i++) {
            String label = getResources().getString(R.string.input_format_string, i + 1);

            LinearLayout socketLayout = new LinearLayout(getContext());
            socketLayout.setOrientation(VERTICAL);
            socketLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            socketLayout.setPadding(spacing, spacing, spacing, spacing);
            LayoutParams socketLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A wider gap before the jack sockets of the stereo channels.
            socketLayoutParams.leftMargin = (i == 4) ? spacing * 4 : spacing / 2;
            socketLayoutParams.rightMargin = spacing / 2;
            addView(socketLayout, socketLayoutParams);

            ImageView socketImageView = new ImageView(getContext());
            socketImageView.setBackgroundResource(i < 4 ? R.drawable.input_cable_xlr_female : R.drawable.input_cable_quarter_inch_female);
            socketImageView.setPadding(spacing, spacing, spacing, spacing);
            socketImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            socketImageView.setTag(label);
            socketImageView.setContentDescription(label);
            socketLayout.addView(socketImageView, new LayoutParams(maxSocketSize, maxSocketSize));

            TextView socketTextView = new TextView(getContext());
            socketTextView.setText(String.valueOf(i + 1));
            socketTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            socketLayout.addView(socketTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            socketLayouts[i] = socketLayout;
            socketImageViews[i] = socketImageView;
            socketTextViews[i] = socketTextView;
        }
    }

    /**
     * Index of the channel's left socket, or -1.
     */
    private int getLeftSocketByChannelId(int channelId) {
        for (int i = 0; i < NumberOfSockets; i++) {
            if (SocketIsLeft[i] && SocketInputBuses[i].getChannelId() == channelId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the channel's right socket, its left one for a mono channel, or -1.
     */
    private int getRightSocketByChannelId(int channelId) {
        for (int i = 0; i < NumberOfSockets; i++) {
            if (!SocketIsLeft[i] && SocketInputBuses[i].getChannelId() == channelId) {
                return i;
            }
        }
        return getLeftSocketByChannelId(channelId);
    }

    private void setSocketHighlighted(int socket, boolean isHighlighted) {
        if (isHighlighted) {
            socketLayouts[socket].setBackgroundResource(R.drawable.background_bordered_amber);
        } else {
            socketLayouts[socket].setBackground(null);
        }
        socketTextViews[socket].setTextColor(getResources().getColor(isHighlighted ? R.color.amber : R.color.lightGrey));
    }
}
