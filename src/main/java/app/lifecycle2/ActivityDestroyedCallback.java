package app.lifecycle2;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

/**
 * One abstract method, so lambdas fit; implementations may assume non-null activity.
 */
public interface ActivityDestroyedCallback {
    void onActivityDestroyed(@NotNull Activity activity);
}
