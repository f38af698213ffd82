package app.lifecycle2;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

/**
 * Functional-style single method; the activity argument is annotated non-null.
 */
public interface ActivityPausedCallback {
    void onActivityPaused(@NotNull Activity activity);
}
