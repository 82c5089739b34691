/*
 * A single-column RecyclerView list of preset names, where tapping a row passes that row's name
 * string to the listener. Each holder only holds the name TextView, and binding sets the text and
 * a fresh click listener.
 */
package com.valtanix.xairbt.Adaptors;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.xairbt.R;

import java.util.List;

public class ChoosePresetsRecyclerViewAdapter extends RecyclerView.Adapter<ChoosePresetsRecyclerViewAdapter.ChoosePresetsViewHolder> {

    private static final String TAG = "ChooseIconRecycler";

    private final List<String> presetsList;
    private final Context context;
    private final ChoosePresetsListener listener;

    public ChoosePresetsRecyclerViewAdapter(Context context, List<String> presetsList, ChoosePresetsListener listener) {

        this.context = context;
        this.presetsList = presetsList;
        this.listener = listener;

    }

    @Override
    public ChoosePresetsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_choose_preset, parent, false);

        return new ChoosePresetsViewHolder(context, view);

    }

    @Override
    public void onBindViewHolder(final ChoosePresetsViewHolder holder, int position) {

        // The list is indexed directly, so position must be within presetsList, which getItemCount
        // guarantees.
        holder.presetNameTextView.setText(presetsList.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time with getAdapterPosition, not captured at bind
                // time, so the name reported follows any later moves of the holder. The listener
                // is called without a null check.
                listener.presetClicked(presetsList.get(holder.getAdapterPosition()));
            }
        });

    }

    @Override
    public int getItemCount() {

        // One row per preset name; an empty list shows nothing.
        return presetsList.size();

    }


    //////////////
    // Data Model
    //////////////

    public class ChoosePresetsViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        private String imageName;
        private TextView presetNameTextView;
        private int row;

        public ChoosePresetsViewHolder(Context context, View view) {

            super(view);
            this.view = view;
            presetNameTextView = view.findViewById(R.id.presetNameTextView);

        }

    }


    //////////////////
    // Interface Class
    //////////////////

    public interface ChoosePresetsListener {
        public void presetClicked(String presetName);
    }

}
