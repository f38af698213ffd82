package app.lifecycle2;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

/**
 * Lambda-compatible single method; callers must pass a non-null activity.
 */
public interface ActivityStoppedCallback {
    void onActivityStopped(@NotNull Activity activity);
}
