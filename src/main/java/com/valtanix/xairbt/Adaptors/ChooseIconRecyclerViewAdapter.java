/*
 * An icon picker for a RecyclerView that lays a flat list of drawable resource ids out three to a
 * row. Each row holder binds three ImageViews to the indexes row*3, row*3+1 and row*3+2. A tap
 * sends the tapped icon's resource id to the listener. The icon whose id matches
 * selectedImageResourceId gets an amber border. setSelectedImageResourceId rebinds every row so
 * that border moves.
 */
package com.valtanix.xairbt.Adaptors;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtanix.xairbt.R;

import java.util.List;

public class ChooseIconRecyclerViewAdapter extends RecyclerView.Adapter<ChooseIconRecyclerViewAdapter.ChooseIconViewHolder> {

    private static final String TAG = "ChooseIconRecycler";

    private final List<Integer> imageResourceIdsList;
    private final Context context;
    private final ChooseIconListener listener;

    /**
     * The resource id drawn with the amber border; set from outside and compared against each
     * bound icon.
     */
    private int selectedImageResourceId;

    public ChooseIconRecyclerViewAdapter(Context context, List<Integer> imageResourceIdsList, ChooseIconListener listener) {

        this.context = context;
        this.imageResourceIdsList = imageResourceIdsList;
        this.listener = listener;

    }

    @Override
    public ChooseIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_choose_icon, parent, false);

        return new ChooseIconViewHolder(context, view);

    }

    @Override
    public void onBindViewHolder(final ChooseIconViewHolder holder, int position) {

        holder.setRow(position);

    }

    @Override
    public int getItemCount() {

        // One row per three icons, rounded up: 7 icons give ceil(7/3f) = ceil(2.33) = 3 rows, and
        // the last row holds one icon.
        return (int) Math.ceil(imageResourceIdsList.size() / 3f);

    }


    //////////////
    // Data Model
    //////////////

    public class ChooseIconViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        private String imageName;
        private ImageView firstImageView;
        private ImageView secondImageView;
        private ImageView thirdImageView;
        private int row;

        public ChooseIconViewHolder(Context context, View view) {

            super(view);
            this.view = view;


            firstImageView = view.findViewById(R.id.firstImageView);
            secondImageView = view.findViewById(R.id.secondImageView);
            thirdImageView = view.findViewById(R.id.thirdImageView);

            // The listeners read the row field when tapped rather than capturing it, so a recycled
            // holder reports the row it is currently bound to.
            firstImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageViewClicked(row * 3);
                }
            });

            secondImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageViewClicked(row * 3 + 1);
                }
            });

            thirdImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageViewClicked(row * 3 + 2);
                }
            });

        }

        public void setRow(int row) {

            // Row must be stored before the listeners can map a tap to a list index.
            this.row = row;
            setImageResource(firstImageView, row * 3);
            setImageResource(secondImageView, row * 3 + 1);
            setImageResource(thirdImageView, row * 3 + 2);

        }

        private void setImageResource(ImageView imageView, int index) {

            // Slots past the end of the list are blanked. With 7 icons, row 2 covers indexes 6, 7
            // and 8, so the second and third views are cleared.
            if (index < imageResourceIdsList.size()) {

                imageView.setImageDrawable(ContextCompat.getDrawable(context, imageResourceIdsList.get(index)));
                // The comparison unboxes the Integer from the list, so it compares resource id
                // values.
                if (imageResourceIdsList.get(index) == selectedImageResourceId) {
                    imageView.setBackgroundResource(R.drawable.background_bordered_amber);
                } else {
                    imageView.setBackgroundResource(R.drawable.transparent);
                }

            } else {
                imageView.setImageDrawable(null);
                imageView.setBackgroundResource(R.drawable.transparent);
            }

        }

    }


    //////////////////
    // Interface Class
    //////////////////

    public interface ChooseIconListener {
        public void chooseIconClicked(int imageResourceId);
    }


    ////////////////
    // Implementation
    ////////////////

    private void imageViewClicked(int index) {

        // The bound check ignores taps on the blank trailing slots of the last row. A null
        // listener simply drops the tap.
        if (listener != null && index < imageResourceIdsList.size()) {
            listener.chooseIconClicked(imageResourceIdsList.get(index));
        }

    }

    public void setSelectedImageResourceId(int selectedImageResourceId) {
        this.selectedImageResourceId = selectedImageResourceId;

        // A full rebind is used because both the old and the new selected icon need their
        // backgrounds redrawn.
        notifyDataSetChanged();
    }
}
