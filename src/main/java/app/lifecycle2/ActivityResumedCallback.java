package app.lifecycle2;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

/**
 * Single abstract method, lambda-friendly; activity parameter carries a non-null contract.
 */
public interface ActivityResumedCallback {
    void onActivityResumed(@NotNull Activity activity);
}
