package app.lifecycle2;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

/**
 * Single-method interface, usable as a lambda; activity is declared non-null.
 */
public interface ActivityCreatedCallback {
    void onActivityCreated(@NotNull Activity activity);
}
