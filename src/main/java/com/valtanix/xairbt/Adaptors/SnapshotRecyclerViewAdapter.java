/*
 * Shows the snapshots held by the XAIRClient singleton as swipeable rows, each with rename, delete
 * and load buttons. update() caches the snapshot count and redraws the list, and every bind or
 * click asks the client for data by row index under the current sortBy and sortByAsc. Each holder
 * registers its views in shared sets when it is created, so the colour and background setters
 * restyle rows that already exist. Button clicks resolve the snapshot's file name at click time
 * and pass it to the SnapshotListener, and opening one row's swipe closes all the others.
 */
package com.valtanix.xairbt.Adaptors;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.xairbt.CustomUI.SwipeLayout;
import com.valtanix.xairbt.Global.TimeFormatter;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SnapshotRecyclerViewAdapter extends RecyclerView.Adapter<SnapshotRecyclerViewAdapter.SnapshotViewHolder> {

    private final SnapshotListener listener;
    /**
     * Cached count returned by getItemCount; it stays 0, so the list is empty, until update() or
     * setSortBy() runs.
     */
    private int numberOfSnapshots;
    /**
     * Sort key passed to every client lookup; it starts as the created-at key, with sortByAsc
     * starting false.
     */
    private int sortBy;
    private boolean sortByAsc;
    /**
     * Each of these sets gains the views of every holder ever created, and nothing in this class
     * removes entries, so the setters below reach recycled and off-screen rows too.
     */
    private Set<TextView> dateTextViews;
    private Set<TextView> nameTextViews;
    private Set<SwipeLayout> swipeLayouts;
    /**
     * The style fields are applied to each new holder; an unset colour is 0, which is fully
     * transparent on Android.
     */
    private int backgroundColor;
    private Drawable backgroundDrawable;
    private int dateTextColor;
    private int nameTextColor;

    public SnapshotRecyclerViewAdapter(SnapshotListener listener) {
        this.listener = listener;

        this.sortBy = XAIRClient.InternalSnapshotSortByCreatedAt();

        this.dateTextViews = new HashSet<>();
        this.nameTextViews = new HashSet<>();
        this.swipeLayouts = new HashSet<>();
    }

    public void setSwipeLayoutBackgroundColor(int color) {
        backgroundColor = color;
        for (SwipeLayout swipeLayout : swipeLayouts) {
            swipeLayout.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * At holder creation a non-null drawable wins over backgroundColor, but for existing rows
     * whichever of these two setters runs last decides the background.
     */
    public void setSwipeLayoutBackgroundDrawable(Drawable drawable) {
        backgroundDrawable = drawable;
        for (SwipeLayout swipeLayout : swipeLayouts) {
            swipeLayout.setBackground(backgroundDrawable);
        }
    }

    public void setDateTextColor(int color) {
        dateTextColor = color;
        for (TextView dateTextView : dateTextViews) {
            dateTextView.setTextColor(dateTextColor);
        }
    }

    /**
     * separatorView takes nameTextColor only when its holder is built and is kept in no set, so
     * existing separators keep their old colour.
     */
    public void setNameTextColor(int color) {
        nameTextColor = color;
        for (TextView nameTextView : nameTextViews) {
            nameTextView.setTextColor(nameTextColor);
        }
    }

    /**
     * update() rebinds every row, so names and dates are read again in the new order.
     */
    public void setSortBy(int sortBy, boolean sortAsc) {
        this.sortBy = sortBy;
        sortByAsc = sortAsc;
        update();
    }

    /**
     * Must be called after snapshots are added or removed on the client, because getItemCount
     * reads only the cached count.
     */
    public void update() {
        numberOfSnapshots = XAIRClient.getInstance().getNumberOfInternalSnapshots();
        notifyDataSetChanged();
    }

    public void closeAllSwipes() {
        for (SwipeLayout swipeLayout : swipeLayouts) {
            if (swipeLayout != null) {
                swipeLayout.close();
            }
        }
    }

    @Override
    public SnapshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_snapshot, parent, false);
        return new SnapshotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SnapshotViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return numberOfSnapshots;
    }

    public interface SnapshotListener {
        void snapshotDeleted(String fileName);
        void renameSnapshotClicked(String fileName, String name);
        void loadClicked(String fileName);
    }

    public class SnapshotViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameTextView;
        public final TextView dateTextView;
        public final SwipeLayout swipeLayout;
        public final View separatorView;
        /**
         * Index from the last bind(); the click handlers use it with the current sort settings to
         * find the snapshot.
         */
        public int position;

        public SnapshotViewHolder(View view) {
            super(view);

            nameTextView = view.findViewById(R.id.nameTextView);
            separatorView = view.findViewById(R.id.separatorView);
            dateTextView = view.findViewById(R.id.dateTextView);
            swipeLayout = view.findViewById(R.id.swipeLayout);

            if (backgroundDrawable != null) {
                swipeLayout.setBackground(backgroundDrawable);
            } else {
                swipeLayout.setBackgroundColor(backgroundColor);
            }
            dateTextView.setTextColor(dateTextColor);
            nameTextView.setTextColor(nameTextColor);
            separatorView.setBackgroundColor(nameTextColor);
            dateTextViews.add(dateTextView);
            nameTextViews.add(nameTextView);

            swipeLayouts.add(swipeLayout);

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // close others
                    for (SwipeLayout swipeLayout : swipeLayouts) {
                        // Compares by identity, so only the layout being opened stays open.
                        if (swipeLayout != layout) {
                            swipeLayout.close();
                        }
                    }
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });

            view.findViewById(R.id.renameButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The file name and display name are looked up when the button is tapped,
                        // not when the row was bound.
                        listener.renameSnapshotClicked(
                                XAIRClient.getInstance().getInternalSnapshotFileNameAtIndex(position, sortBy, sortByAsc),
                                XAIRClient.getInstance().getInternalSnapshotNameAtIndex(position, sortBy, sortByAsc)
                        );
                    }
                }
            });

            view.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.snapshotDeleted(XAIRClient.getInstance().getInternalSnapshotFileNameAtIndex(position, sortBy, sortByAsc));
                    }
                }
            });

            view.findViewById(R.id.loadButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Stores the row index and the file name beside it before the listener
                        // handles the load, so MainActivity finds the same file whatever the order.
                        String fileName = XAIRClient.getInstance().getInternalSnapshotFileNameAtIndex(position, sortBy, sortByAsc);
                        // Uses the app's default shared preferences; apply() writes in the
                        // background, after the in-memory values have already changed.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                        sharedPreferences.edit().putInt("INTERNAL_SNAPSHOT_POSITION", position).putString("INTERNAL_SNAPSHOT_FILE_NAME", fileName).apply();
                        listener.loadClicked(fileName);
                    }
                }
            });

            view.findViewById(R.id.cellLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the cell reveals the buttons behind the left edge, just
                    // like a swipe.
                    swipeLayout.open(SwipeLayout.DragEdge.Left);
                }
            });
        }

        /**
         * Fills the row from the client for this index; position is stored first so the click
         * handlers act on the row now shown.
         */
        void bind(int position) {
            this.position = position;
            nameTextView.setText(
                    XAIRClient.getInstance().getInternalSnapshotNameAtIndex(position, sortBy, sortByAsc)
            );

            Date snapshotDate = XAIRClient.getInstance().getInternalSnapshotCreatedAtDateAtIndex(position, sortBy, sortByAsc);
            // TimeFormatter turns the creation date into text, using the view's context.
            dateTextView.setText(TimeFormatter.TimeFormattedStringFromDate(snapshotDate, dateTextView.getContext()));
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameTextView.getText() + "'";
        }
    }
}
