/*
 * Holds the state SavedStateController reads and writes: named providers, the bundle restored at
 * startup, the restored and canSave flags, and a lazily created provider of class names to
 * recreate.
 */
package app.savedstate;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;

@SuppressLint("RestrictedApi")
public final class SavedStateRegistry {
    public SafeIterableMap<String, SavedStateProvider> components = new SafeIterableMap<String, SavedStateProvider>();
    public Bundle savedState;
    public Recreator.ClassesProvider recreator;
    public boolean restored;
    public boolean canSave = true;

    public interface SavedStateProvider {
        Bundle saveState();
    }

    public interface Recreatable {
        void onRecreate(SavedStateOwner stateOwner);
    }

    /**
     * Rejects the call once canSave is false, creates the recreator provider on first use, and
     * requires a no-argument constructor before adding the class name to its list;
     * getDeclaredConstructor also finds a private one, so only a missing constructor is rejected.
     */
    public void scheduleRecreation(Class<? extends Recreatable> clazz) {
        if (!canSave) {
            throw new IllegalStateException("Can not perform this action after"
                    + " onSaveInstanceState");
        }
        if (recreator == null) {
            recreator = new Recreator.ClassesProvider(this);
        }
        try {
            clazz.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class" + clazz.getSimpleName() + " must have "
                    + "default constructor in order to be automatically recreated", e);
        }
        recreator.classes.add(clazz.getName());
    }
}
