/*
 * Shows the channel assignments on a DeviceView in overview mode and lets the user inspect or
 * remove a channel side from a popup. A listener registered with XAIRController between onResume
 * and onPause rebuilds the overview whenever a setting-type command arrives. The view therefore
 * follows device changes only while the screen is in the foreground. Tapping a channel reaches
 * channelPressed through the delegate set in onCreate.
 */
package com.valtanix.xairbt.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.DeviceView;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

public class WizardOverviewActivity extends BluetoothBaseActivity implements DeviceView.DeviceViewDelegate
{
	private DeviceView deviceView;
	private XAIRController.EventListener eventListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_overview);

		bluetoothStatusImageView = findViewById(R.id.bluetoothStatusImageView);

		deviceView = findViewById(R.id.deviceView);
		deviceView.setDelegate(this);
		deviceView.setOverviewMode();

		// runOnUiThread runs the refresh on the UI thread whichever thread delivers the command.
		// Other command types are ignored.
		eventListener = new XAIRController.EventListener()
		{
			@Override
			public void commandReceived(XAIRCommand command)
			{
				int commandType = command.getCommandType();

				if (commandType == XAIRClient.CommandTypeSetting())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							deviceView.setOverviewMode();
						}
					});
				}
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		XAIRController.getInstance().addListener(eventListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Removes the same instance that onResume added, so the controller stops calling into a
		// paused screen.
		XAIRController.getInstance().removeListener(eventListener);
	}

	public void startSessionButtonPressed(View view)
	{
		// MainActivity opens on top, and this screen stays in the back stack.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	public void closeButtonPressed(View view)
	{
		finish();
	}

	/**
	 * alertDialog is the inherited field, and an open popup is dismissed before a new one replaces
	 * it. The popup fills the type, icon and preset from XAIRClient. inputNumber is shown
	 * one-based, so 0 reads as input 1.
	 */
	@Override
	public void channelPressed(final int channelId, final boolean isLeft, int inputNumber)
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}

		LayoutInflater layoutInflater = getLayoutInflater();
		View alertDialogView = layoutInflater.inflate(R.layout.layout_overview_popup, null);

		TextView inputTypeTextView = alertDialogView.findViewById(R.id.inputTypeTextView);
		ImageView inputTypeImageView = alertDialogView.findViewById(R.id.inputTypeImageView);

		TextView channelNameTextView = alertDialogView.findViewById(R.id.channelNameTextView);
		TextView presetNameTextView = alertDialogView.findViewById(R.id.presetNameTextView);
		TextView presetDescriptionTextView = alertDialogView.findViewById(R.id.presetDescriptionTextView);
		Button removeButton = alertDialogView.findViewById(R.id.removeButton);
		Button closeButton = alertDialogView.findViewById(R.id.closeButton);

		XAIRClient client = XAIRClient.getInstance();
		int inputType = client.getSelectedChannelType(channelId);
		int presetId = client.getSelectedPresetId(channelId);

		inputTypeTextView.setText(XAIRClient.getInputTypeName(inputType));
		inputTypeImageView.setImageResource(XAIRClient.getInputTypeIcon(inputType));
		channelNameTextView.setText(String.format(getResources().getString(R.string.input_format_string), inputNumber + 1));
		presetNameTextView.setText(client.getInputChannelPresetNameWithPresetId(presetId));
		presetDescriptionTextView.setText(client.getInputChannelPresetDescriptionWithPresetId(presetId));

		// Remove turns off only the tapped side: the left state when isLeft, otherwise the right
		// state of the same channel. This screen redraws the device view only when a setting-type
		// command comes back through the listener.
		removeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isLeft)
				{
					XAIRController.getInstance().updateIsLeftOnState(channelId, false);
				}
				else
				{
					XAIRController.getInstance().updateIsRightOnState(channelId, false);
				}

				alertDialog.dismiss();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
			}
		});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
		alertDialog = dialogBuilder.setView(alertDialogView).create();
		alertDialog.show();
	}
}
