/*
 * Shows a list of Location objects in a RecyclerView, one inflated row per entry, and reports row
 * taps to the host through the nested Listener. Every row binds by position against the single
 * locations list the adapter holds, and updateLocations refills that same list before asking the
 * view to redraw.
 */
package com.veltalia.stataclockapp.ui.main.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.Location;

import java.util.List;

public class LocationsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the list object passed to the constructor, not a copy, so updateLocations clearing
     * and refilling it also changes the caller's list.
     */
    private List<Location> locations;
    private Context context;
    private LayoutInflater inflater;
    private Listener mListener;

    public LocationsRecyclerAdapter(List<Location> locations, Context context, Listener mListener) {
        this.locations = locations;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mListener = mListener;
    }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches each row
        // itself.
        View view = inflater.inflate(R.layout.list_item_location, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates LocationViewHolder.
     */
    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((LocationViewHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return this.locations.size();
    }

    /**
     * The contents are replaced in place and then notifyDataSetChanged makes every visible row
     * rebind, since getItemCount and bind both read this list.
     */
    public void updateLocations(List<Location> locations) {
        this.locations.clear();
        this.locations.addAll(locations);
        notifyDataSetChanged();
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView locationName;
        TextView locationAddress;
        ImageView locationIcon;

        public LocationViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            locationName = itemView.findViewById(R.id.location_name);
            locationAddress = itemView.findViewById(R.id.location_address);
            locationIcon = itemView.findViewById(R.id.location_icon);
        }

        public void bind(int position) {
            // The location is final so the click listener below captures it, and a reused holder
            // gets a fresh listener on each bind.
            final Location location = locations.get(position);

            locationName.setText(location.getName());
            locationAddress.setText(location.getAdd());

            // the location type names the drawable used as its icon
            String locationType = location.getType();
            // getIdentifier looks up a drawable whose name equals the type string, so a type of
            // "cafe" loads R.drawable.cafe, and it returns 0 when no drawable has that name.
            int drawableId = context.getResources().getIdentifier(locationType, "drawable", context.getPackageName());
            locationIcon.setImageResource(drawableId);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener may be null because the constructor accepts any value.
                    if (mListener != null) {
                        mListener.onSelectLocation(location);
                    }
                }
            });

        }

    }

    public interface Listener {

        void onSelectLocation(Location location);

    }
}
