package app.savedstate;

import a.j.g;

/**
 * Implemented by whatever hands out the SavedStateRegistry that SavedStateController restores and
 * saves.
 */
public interface SavedStateOwner extends g {
    SavedStateRegistry getSavedStateRegistry();
}
