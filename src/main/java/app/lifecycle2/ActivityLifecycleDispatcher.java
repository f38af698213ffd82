package app.lifecycle2;

import android.app.Application;

import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * Callbacks sit in a lock-free concurrent queue, so any thread may add them; iteration never
 * throws ConcurrentModificationException.
 */
public final class ActivityLifecycleDispatcher {
    public static final ActivityLifecycleDispatcher instance = new ActivityLifecycleDispatcher();

    /**
     * Callbacks waiting for the Application.
     */
    @NotNull
    public static final ConcurrentLinkedQueue<Function1<Application, Unit>> callbacks = new ConcurrentLinkedQueue<>();

}
