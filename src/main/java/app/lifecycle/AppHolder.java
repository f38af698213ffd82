package app.lifecycle;

import android.annotation.SuppressLint;
import android.app.Application;

public final class AppHolder {
    /**
     * Static Application reference lives as long as the process; null until assigned.
     */
    @SuppressLint("StaticFieldLeak")
    public static Application application;
}
