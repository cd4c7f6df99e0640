/*
 * Carries a list of class names across a save and restore. ClassesProvider registers under
 * COMPONENT_KEY and saves its set as a string list. Recreator observes the restored owner and
 * reads that list back from the registry's restored state on ON_CREATE. It removes itself as an
 * observer on the first ON_CREATE, so it runs at most once per owner.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * When the restored owner is created, instantiates each class that scheduleRecreation recorded
 * before the save, through its no-argument constructor, and calls its onRecreate.
 */
public final class Recreator implements LifecycleEventObserver {
    static final String COMPONENT_KEY = "androidx.savedstate.Restarter";
    static final String CLASSES_KEY = "classes_to_restore";

    private final SavedStateOwner owner;

    public Recreator(SavedStateOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_CREATE) {
            return;
        }
        // Removed before any check, so an owner restored without the entry also stops receiving
        // events.
        owner.getLifecycle().removeObserver(this);
        Bundle savedState = owner.getSavedStateRegistry().savedState;
        if (savedState == null || savedState.getBundle(COMPONENT_KEY) == null) {
            return;
        }
        // Consumed here, so the same classes are not recreated again after a later save.
        ArrayList<String> classes = savedState.getBundle(COMPONENT_KEY).getStringArrayList(CLASSES_KEY);
        savedState.remove(COMPONENT_KEY);
        if (classes == null) {
            // A bundle that is present under the key but lacks the list is treated as an error,
            // not as an empty list.
            throw new IllegalStateException("Bundle with restored state for the component \""
                    + COMPONENT_KEY + "\" must contain list of strings by the key \"" + CLASSES_KEY + "\"");
        }
        for (String className : classes) {
            try {
                // Any of these failures aborts the whole pass, and classes later in the list are
                // not created: a name that does not load, a class that is not Recreatable, or a
                // class with no no-argument constructor.
                Constructor<? extends SavedStateRegistry.Recreatable> constructor = Class.forName(className)
                        .asSubclass(SavedStateRegistry.Recreatable.class).getDeclaredConstructor();
                // Lets a constructor that is not public still be used.
                constructor.setAccessible(true);
                constructor.newInstance().onRecreate(owner);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to recreate " + className, e);
            }
        }
    }

    /**
     * Records the class names given to scheduleRecreation and saves them with the registry.
     */
    public static final class ClassesProvider implements SavedStateRegistry.SavedStateProvider {
        public final Set<String> classes = new HashSet<>();

        public ClassesProvider(SavedStateRegistry registry) {
            // putIfAbsent keeps any provider already under the key, and in that case this
            // instance's set is never saved.
            registry.components.putIfAbsent(COMPONENT_KEY, this);
        }

        @Override
        public Bundle saveState() {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(CLASSES_KEY, new ArrayList<>(classes));
            return bundle;
        }
    }
}
