package com.veltalia.stataclockapp.helper;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Null-safe disposal of running requests.
 */
public class DisposableDisposer {

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Clears rather than disposes the composite, so it still takes requests added after a stop.
     */
    public static void disposeAll(CompositeDisposable disposables) {
        if (disposables != null) {
            disposables.clear();
        }
    }
}
