/*
 * Runs the first step of the channel setup wizard. The user picks an input type from four
 * selection cells, answers a follow-up question where that type needs one, and is sent to
 * WizardSetupActivity with a WizardChannelSetup describing the choice. The cells carry their
 * XAIRClient input-type codes as view tags, so setUpPressed learns the type from whichever cell
 * was tapped. Availability of each type comes from XAIRClient and is refreshed on resume, after a
 * reset and when the setup screen asks for another channel. The single alertDialog field holds
 * whichever dialog is open, and each dialog method dismisses the previous one before building its
 * own.
 */
package com.valtanix.xairbt.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtanix.xairbt.Cells.SetupSelectCell;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Models.WizardChannelSetup;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class WizardActivity extends BluetoothBaseActivity
{
	public static final String TAG = "WizardActivity";
	/**
	 * Request code for launching WizardSetupActivity; onActivityResult acts only on results
	 * carrying it.
	 */
	public static final int WIZARD_OVERVIEW_ADD_ANOTHER_REQUEST_CODE = 6969;
	/**
	 * Boolean result extra. True, which is also the default when the extra is missing, keeps the
	 * wizard open for another channel; false closes it.
	 */
	public static final String WIZARD_OVERVIEW_ADD_ANOTHER = "WIZARD_OVERVIEW_ADD_ANOTHER";

	/**
	 * Shared by the reset, phantom power and stereo dialogs. Their show listeners and the cancel
	 * button read it back, so it must point at the dialog they belong to.
	 */
	private AlertDialog alertDialog;

	private TextView sourcesTextView;
	private TextView outputsTextView;

	private SetupSelectCell dynamicMicrophoneButton;
	private SetupSelectCell condenserMicrophoneButton;
	private SetupSelectCell lineInstrumentButton;
	private SetupSelectCell guitarOrBassButton;

	/**
	 * Passed to getAvailableInputTypes. onResume is the only place that assigns it, setting it to
	 * false.
	 */
	private boolean isStereo;
	/**
	 * The choice being built for the next channel: type, phantom power, stereo, and the channel
	 * slot found in startSetupActivity. It is replaced by a fresh instance on every resume.
	 */
	private WizardChannelSetup wizardChannelSetup;

	/**
	 * When true, the input cells are hidden and getEnabledInputs queries nothing.
	 */
	private boolean isOutputsMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		// Fills the status icon field inherited from BluetoothBaseActivity.
		bluetoothStatusImageView = findViewById(R.id.bluetoothStatusImageView);

		sourcesTextView = findViewById(R.id.sourcesTextView);
		outputsTextView = findViewById(R.id.outputsTextView);

		dynamicMicrophoneButton = findViewById(R.id.dynamicMicrophoneButton);
		condenserMicrophoneButton = findViewById(R.id.condenserMicrophoneButton);
		lineInstrumentButton = findViewById(R.id.lineInstrumentButton);
		guitarOrBassButton = findViewById(R.id.guitarOrBassButton);

		// Each tag is a boxed input-type code that setUpPressed casts back to int. A cell without
		// an Integer tag would fail that cast.
		dynamicMicrophoneButton.setTag(XAIRClient.InputTypeDynamicMic());
		condenserMicrophoneButton.setTag(XAIRClient.InputTypeCondensorMic());
		lineInstrumentButton.setTag(XAIRClient.InputTypeLineInstrument());
		guitarOrBassButton.setTag(XAIRClient.InputTypeGuitarOrBass());

		sourcesTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setIsOutputsMode(false);
				getEnabledInputs();
			}
		});

		outputsTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setIsOutputsMode(true);
				getEnabledInputs();
			}
		});

		// Starts on the sources view. Availability itself is loaded by onResume, which runs after
		// onCreate.
		setIsOutputsMode(false);

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Android delivers onActivityResult before onResume, so returning from the setup screen
		// also lands here. The previous setup is discarded and each pick starts empty.
		isStereo = false;
		wizardChannelSetup = new WizardChannelSetup();
		getEnabledInputs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == WIZARD_OVERVIEW_ADD_ANOTHER_REQUEST_CODE && resultCode == RESULT_OK)
		{

			// Only RESULT_OK is read; any other result code leaves the wizard open, with
			// availability already refreshed by onResume.
			boolean addAnother = data.getBooleanExtra(WIZARD_OVERVIEW_ADD_ANOTHER, true);

			if (addAnother)
			{
				getEnabledInputs();
			}
			else
			{
				finish();
			}
		}
	}

	public void closeButtonPressed(View view)
	{
		finish();
	}

	public void showOverviewPressed(View view)
	{
		Intent intent = new Intent(this, WizardOverviewActivity.class);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation before calling XAIRController.resetChannelSettings. Cancel only
	 * dismisses the dialog.
	 */
	public void resetAssignmentClicked(View view)
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
		alertBuilder.setTitle(R.string.reset_assignment).setMessage(R.string.reset_assignment_description).setPositiveButton(R.string.reset, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				XAIRController.getInstance().resetChannelSettings();

				// Refresh the enabled inputs shortly after requesting the reset
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						getEnabledInputs();
					}
				}, 200);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				alertDialog.dismiss();
			}
		});

		alertDialog = alertBuilder.create();
		// Dialog buttons can only be fetched once the dialog is showing, so recoloring happens in
		// the show listener: cancel is black and reset is amber.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
			}
		});

		alertDialog.show();
	}

	/**
	 * The type is stored before any dialog opens, and the stereo dialog uses it for its title.
	 * Condenser asks about phantom power, and line instrument or guitar/bass asks stereo or mono.
	 * Dynamic microphones, and any other code, go straight to setup.
	 */
	public void setUpPressed(View view)
	{
		int inputType = (int)view.getTag();

		wizardChannelSetup.setSelectedChannelType(inputType);

		if (inputType == XAIRClient.InputTypeCondensorMic())
		{
			openPhantomPowerDialog();
		}
		else if (inputType == XAIRClient.InputTypeLineInstrument())
		{
			openStereoSelectDialog();
		}
		else if (inputType == XAIRClient.InputTypeGuitarOrBass())
		{
			openStereoSelectDialog();
		}
		else
		{
			startSetupActivity();
		}
	}

	/**
	 * Looks up the next free input channel for the stored type and stereo flag, and whether its
	 * right side should be used. Both must be set before calling. The filled setup travels to
	 * WizardSetupActivity as an intent extra, and its answer returns in onActivityResult.
	 */
	private void startSetupActivity()
	{
		int nextAvailableChannelId = XAIRClient.getInstance().getNextAvailableInputChannelIdOfType(wizardChannelSetup.getSelectedChannelType(), wizardChannelSetup.isStereo());
		boolean useRight = XAIRClient.getInstance().getShouldUseRightOfNextAvailableInputChannelIdOfType(wizardChannelSetup.getSelectedChannelType(), wizardChannelSetup.isStereo());

		wizardChannelSetup.setNextAvailableChannelID(nextAvailableChannelId);
		wizardChannelSetup.setShouldUseRight(useRight);

		Intent setupIntent = new Intent(this, WizardSetupActivity.class);
		setupIntent.putExtra(WizardSetupActivity.WIZARD_CHANNEL_SETUP, wizardChannelSetup);
		startActivityForResult(setupIntent, WIZARD_OVERVIEW_ADD_ANOTHER_REQUEST_CODE);
	}

	/**
	 * Yes turns phantom power on and no turns it off, and either answer continues to
	 * startSetupActivity. Cancelling the dialog another way leaves the wizard where it was. The
	 * yes button is shown red.
	 */
	private void openPhantomPowerDialog()
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
		alertBuilder.setTitle(R.string.condenser_microphone).setMessage(R.string.phantom_power_description).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				wizardChannelSetup.setPhantomPowerOn(true);
				startSetupActivity();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				wizardChannelSetup.setPhantomPowerOn(false);
				startSetupActivity();
			}
		});

		alertDialog = alertBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red));
			}
		});

		alertDialog.show();
	}

	/**
	 * The stereo or mono answer is stored before continuing, because startSetupActivity uses it to
	 * pick the channel.
	 */
	private void openStereoSelectDialog()
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
		alertBuilder.setTitle(XAIRClient.getInputTypeName(wizardChannelSetup.getSelectedChannelType())).setMessage(R.string.stereo_select_message).setPositiveButton(R.string.stereo, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				wizardChannelSetup.setStereo(true);
				startSetupActivity();
			}
		}).setNegativeButton(R.string.mono, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				wizardChannelSetup.setStereo(false);
				startSetupActivity();
			}
		});

		alertDialog = alertBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
			}
		});

		alertDialog.show();
	}

	/**
	 * Swaps the highlight colors between the sources and outputs labels. In outputs mode it hides
	 * all four input cells.
	 */
	private void setIsOutputsMode(boolean isOutputsMode)
	{
		this.isOutputsMode = isOutputsMode;

		if (isOutputsMode)
		{
			sourcesTextView.setTextColor(getResources().getColor(R.color.grey3));
			outputsTextView.setTextColor(getResources().getColor(R.color.grey2));
			sourcesTextView.setBackgroundColor(getResources().getColor(R.color.menuBg));
			outputsTextView.setBackgroundColor(getResources().getColor(R.color.amber));
		}
		else
		{
			sourcesTextView.setTextColor(getResources().getColor(R.color.grey2));
			outputsTextView.setTextColor(getResources().getColor(R.color.grey3));
			sourcesTextView.setBackgroundColor(getResources().getColor(R.color.amber));
			outputsTextView.setBackgroundColor(getResources().getColor(R.color.menuBg));
		}

		dynamicMicrophoneButton.setVisible(!isOutputsMode);
		condenserMicrophoneButton.setVisible(!isOutputsMode);
		lineInstrumentButton.setVisible(!isOutputsMode);
		guitarOrBassButton.setVisible(!isOutputsMode);
	}

	/**
	 * Reads the availability array by position: dynamic, condenser, line instrument, guitar or
	 * bass. An array of any other length only logs and leaves the cells as they were.
	 */
	private void getEnabledInputs()
	{
		if (!isOutputsMode)
		{
			boolean[] availableInputs = XAIRClient.getInstance().getAvailableInputTypes(isStereo);

			if (availableInputs.length == 4)
			{
				dynamicMicrophoneButton.setEnabled(availableInputs[0]);
				condenserMicrophoneButton.setEnabled(availableInputs[1]);
				lineInstrumentButton.setEnabled(availableInputs[2]);
				guitarOrBassButton.setEnabled(availableInputs[3]);
			}
			else
			{
				Log.e(TAG, "getAvailableInputTypes returned array of length " + availableInputs.length + " instead of 4!");
			}
		}
	}
}
