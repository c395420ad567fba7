/*
 * Locations screen whose host pushes data through setLocations, which hides the progress bar and
 * fills a vertical RecyclerView. Row taps come in from the adapter and pass on to the host through
 * this fragment's Listener, which onAttach requires the host activity to implement.
 */
package com.veltalia.stataclockapp.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.Location;
import com.veltalia.stataclockapp.ui.main.adapter.LocationsRecyclerAdapter;

import java.util.List;

public class LocationsFragment extends AbstractMainFragment implements LocationsRecyclerAdapter.Listener {

    private Listener listener;

    RecyclerView locationsRecyclerView;
    ProgressBar progressBar;

    LocationsRecyclerAdapter adapter;

    public interface Listener {
        void onSelectLocation(Location location);
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locations, container, false);

        // Running refresh before the views are found is fine, since it only touches the activity's
        // toolbar and title.
        refresh();

        locationsRecyclerView = view.findViewById(R.id.locations);
        progressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    public void refresh() {
        showToolbar();
        getActivity().setTitle("Locations");
    }

    /**
     * The views must already exist, so this needs onCreateView to have run. The first call creates
     * the adapter and layout manager, and later calls reuse the adapter, which refills the list
     * given on that first call.
     */
    public void setLocations(List<Location> locations) {
        progressBar.setVisibility(View.GONE);
        locationsRecyclerView.setVisibility(View.VISIBLE);

        if (adapter == null) {
            adapter = new LocationsRecyclerAdapter(locations, getContext(), this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            locationsRecyclerView.setLayoutManager(layoutManager);
            locationsRecyclerView.setAdapter(adapter);
        } else {
            adapter.updateLocations(locations);
        }
    }

    @Override
    public void onSelectLocation(Location location) {
        // listener stays null until onAttach has run.
        if (listener != null) {
            listener.onSelectLocation(location);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (LocationsFragment.Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnItemClickedListener");
        }
    }
}
