/*
 * Shows one row per UsageEntry in a RecyclerView. setItems replaces the whole list and
 * setDisplayMode switches which total the data column shows, and each redraws every row. Binding
 * fills in the icon and name, formats the chosen total, and passes taps on the icon, name and data
 * column, plus a long press on the row, to the listener given at construction.
 */
package org.telbenor.appusagestats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of item_usage_row: icon, name, and the value of the display mode (0 total time, 1 Wi-Fi
 * bytes, 2 mobile bytes, each received plus sent).
 */
public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onIconClick(UsageEntry usage);
        void onNameClick(UsageEntry usage);
        void onDataClick(UsageEntry usage);
        void onItemLongClick(UsageEntry usage);
    }

    private final OnItemClickListener listener;
    private final List<UsageEntry> items = new ArrayList<>();
    /**
     * Any value other than 1 or 2, including this default 0, falls through to the time column.
     */
    private int displayMode = 0;

    public AppUsageAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        notifyDataSetChanged();
    }

    public void setItems(List<UsageEntry> usageEntries) {
        // The entries are copied into the adapter's own list, so later adds or removes on the
        // caller's list show up only after another setItems.
        items.clear();
        items.addAll(usageEntries);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UsageEntry usage = items.get(position);
        holder.icon.setImageDrawable(usage.icon);
        holder.name.setText(usage.name);
        // Byte counts get grouping separators from the default locale, e.g. 5,000 received plus
        // 1,000 sent shows as 6,000.
        if (displayMode == 1) holder.data.setText(String.format("%,d", usage.wifiRxBytes + usage.wifiTxBytes));
        else if (displayMode == 2) holder.data.setText(String.format("%,d", usage.mobileRxBytes + usage.mobileTxBytes));
        else holder.data.setText(MainActivity.timeConverter(usage.timeInForegroundState + usage.timeInBackgroundState));
        // Holders are recycled, so the listeners are set again on every bind; each lambda captures
        // this position's entry, so a tap reports the app now shown.
        holder.icon.setOnClickListener(v -> listener.onIconClick(usage));
        holder.name.setOnClickListener(v -> listener.onNameClick(usage));
        holder.data.setOnClickListener(v -> listener.onDataClick(usage));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(usage);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView data;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            data = itemView.findViewById(R.id.app_data);
        }
    }
}
