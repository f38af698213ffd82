package app.lifecycle2;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

/**
 * One-method interface suitable for lambdas; activity must never be null.
 */
public interface ActivityStartedCallback {
    void onActivityStarted(@NotNull Activity activity);

}
