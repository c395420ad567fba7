/*
 * Deletes one location after the user confirms in a dialog. It sends the location's name, add
 * value and type to the activity's Api off the main thread. Success and failure both dismiss the
 * dialog and reload the location list on the main thread, and only success shows a toast. The
 * subscription is registered with the activity, so it is cleared along with the activity's other
 * requests in onStop.
 */
package com.veltalia.stataclockapp.ui.main;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.veltalia.stataclockapp.model.Location;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

class  DeleteLocationListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final Location location;

    DeleteLocationListener(MainActivity activity, Location location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    public void onClick(final DialogInterface dialog, int id) {
        // Callbacks are observed on the main thread because they touch a Toast, the dialog and the
        // fragment list.
        Disposable disposable = activity.api.deleteLocation(
                location.getName(), location.getAdd(), location.getType())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Toast.makeText(activity, "Deleted!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    activity.loadLocations();
                }, (e) -> {
                    Log.e("Error", e.toString());
                    dialog.dismiss();
                    activity.loadLocations();
                });
        activity.addDisposable(disposable);
    }


}
