/*
 * Lifecycle observer that sets the registry's canSave flag from the owner's start and stop events.
 * Every other event leaves the flag as it is.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Allows scheduleRecreation from the owner's ON_START until its ON_STOP.
 */
public final class CanSaveObserver implements LifecycleEventObserver {
    private final SavedStateRegistry registry;

    public CanSaveObserver(SavedStateRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            // Writes the registry field directly. LibraryTest expects scheduleRecreation to throw
            // once ON_STOP has cleared it.
            registry.canSave = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            registry.canSave = false;
        }
    }
}
