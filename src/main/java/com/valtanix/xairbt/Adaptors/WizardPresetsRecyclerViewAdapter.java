/*
 * Lists the input-channel presets the XAIRClient singleton has for the current inputType, with an
 * extra "no preset" row at the top. Adapter positions are shifted by one, so row 0 stands for
 * preset -1 and row n for preset n-1. The selected preset index is kept in the adapter and drawn
 * in amber. A tap tells the delegate the preset's name and then its index, records the selection,
 * and redraws every row.
 */
package com.valtanix.xairbt.Adaptors;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class WizardPresetsRecyclerViewAdapter extends RecyclerView.Adapter<WizardPresetsRecyclerViewAdapter.PresetViewHolder> {

    private static final String TAG = "WizardPresetsRecyc...";
    private final WizardPresetRecyclerViewAdapterDelegate delegate;
    /**
     * -1 is the "no preset" row, so that row starts out highlighted.
     */
    private int selectedPresetPosition = -1;
    private int inputType;

    public WizardPresetsRecyclerViewAdapter(WizardPresetRecyclerViewAdapterDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_wizard_preset, parent, false);
        return new PresetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PresetViewHolder holder, int position) {
        // Example: position 0 gives -1, the no-preset row; position 3 gives preset index 2.
        final int presetPosition = position - 1;

        // set selected or not
        if (presetPosition == selectedPresetPosition) {
            holder.itemView.setBackgroundResource(R.color.amber);
        } else {
            holder.itemView.setBackgroundResource(R.color.white);
        }

        if (presetPosition == -1) {
            holder.presetNameTextView.setText(R.string.no_preset);
            holder.presetDashView.setVisibility(View.VISIBLE);
            holder.presetIndexTextView.setVisibility(View.INVISIBLE);
        } else {
            holder.presetNameTextView.setText(
                    XAIRClient.getInstance().getInputChannelPresetNameAtIndex(presetPosition, inputType)
            );
            holder.presetDashView.setVisibility(View.INVISIBLE);
            holder.presetIndexTextView.setVisibility(View.VISIBLE);
            // Shows the adapter position, not the preset index, so preset 0 is labelled "01";
            // position 100 would give "100".
            holder.presetIndexTextView.setText(String.format("%02d", position));
        }

        // A fresh listener is attached on each bind and captures this row's presetPosition,
        // replacing any listener from the row's previous binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // The name comes from the row's visible text, trimmed; for the no-preset row
                    // that is the no_preset string.
                    delegate.presetSelectedWithName(presetPosition, holder.presetNameTextView.getText().toString().trim());
                    delegate.presetSelected(presetPosition);
                    selectedPresetPosition = presetPosition;
                    // Redraws every row so the amber highlight moves from the old selection to the
                    // new one.
                    notifyDataSetChanged();
                } else {
                    Log.e(TAG, "onBindViewHolder: delegate is null!");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Asks the client on every call instead of caching; the +1 is the no-preset row.
        return XAIRClient.getInstance().getNumberOfInputChannelPresets(inputType) + 1;
    }

    /**
     * selectedPresetPosition is kept, so the same index stays highlighted under the new input
     * type.
     */
    public void setInputType(int type) {
        inputType = type;
        this.notifyDataSetChanged();
    }

    public int getInputType() {
        return inputType;
    }

    class PresetViewHolder extends RecyclerView.ViewHolder {

        private TextView presetIndexTextView;
        private View presetDashView;
        private TextView presetNameTextView;

        PresetViewHolder(View itemView) {
            super(itemView);
            presetIndexTextView = itemView.findViewById(R.id.presetIndexTextView);
            presetDashView = itemView.findViewById(R.id.presetDashView);
            presetNameTextView = itemView.findViewById(R.id.presetNameTextView);
        }
    }

    public interface WizardPresetRecyclerViewAdapterDelegate {
        void presetSelected(int preset);
        void presetSelectedWithName(int preset, String presetName);
    }
}
