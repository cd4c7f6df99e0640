/*
 * A LifecycleOwner that also hands out its SavedStateRegistry, the owner type SavedStateController
 * works with.
 */
package app.savedstate;

import androidx.lifecycle.LifecycleOwner;

public interface SavedStateOwner extends LifecycleOwner {
    SavedStateRegistry getSavedStateRegistry();
}
