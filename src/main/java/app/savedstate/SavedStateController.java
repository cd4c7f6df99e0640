/*
 * Connects a SavedStateOwner's lifecycle to a SavedStateRegistry. performRestore must run once,
 * while the lifecycle is still INITIALIZED: it loads the registry's saved bundle and adds a
 * Recreator and a CanSaveObserver. performSave writes the restored bundle, merged with each
 * provider's current state, under one key of the outgoing bundle.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.Lifecycle;

import java.util.Map;

public final class SavedStateController {
    public final SavedStateOwner owner;
    public final SavedStateRegistry registry;

    public SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
        this.registry = new SavedStateRegistry();
    }

    public void performRestore(Bundle savedState) {
        final Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during "
                    + "owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(owner));
        if (registry.restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // A null bundle, as on first creation, leaves registry.savedState null, and performSave
        // then starts from an empty bundle.
        if (savedState != null) {
            registry.savedState = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }
        lifecycle.addObserver(new CanSaveObserver(registry));
        // Set last, so the restored guard above rejects any later call.
        registry.restored = true;
    }

    /**
     * Saves a state of attached providers into the passed Bundle.
     */
    public void performSave(Bundle outBundle) {
        Bundle components = new Bundle();
        Bundle savedState = registry.savedState;
        // Restored entries are copied first, then any provider registered under the same key
        // overwrites them, so state for keys with no provider is carried into the next save.
        if (savedState != null) {
            components.putAll(savedState);
        }
        // This iterator also visits providers added while saving is under way.
        SafeIterableMap<String, SavedStateRegistry.SavedStateProvider>.IteratorWithAdditions iterator =
                registry.components.iteratorWithAdditions();
        while (iterator.hasNext()) {
            Map.Entry<String, SavedStateRegistry.SavedStateProvider> entry = iterator.next();
            components.putBundle(entry.getKey(), entry.getValue().saveState());
        }
        outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }

}
