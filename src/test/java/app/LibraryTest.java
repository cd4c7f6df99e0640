/*
 * Exercises the parcel, saved-state and log helpers under Robolectric without an activity. A
 * minimal owner pairs a LifecycleRegistry with a SavedStateController. Each test drives lifecycle
 * events by hand, so the order of restore, start, save and stop is explicit.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.debug.LogUtils;
import app.parcel.ParcelReader;
import app.savedstate.SavedStateController;
import app.savedstate.SavedStateOwner;
import app.savedstate.SavedStateRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app.* library classes through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** A caller's owner: its own lifecycle, and the registry of the controller made for it. */
    static class Owner implements SavedStateOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final SavedStateController controller = new SavedStateController(this);

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        public SavedStateRegistry getSavedStateRegistry() {
            return controller.registry;
        }
    }

    /**
     * Recreator instantiates this class by name through its no-argument constructor. The static
     * field is how the test sees which owner was passed in.
     */
    public static class Recreated implements SavedStateRegistry.Recreatable {
        static SavedStateOwner recreatedWith;

        @Override
        public void onRecreate(SavedStateOwner stateOwner) {
            recreatedWith = stateOwner;
        }
    }

    @Test
    public void parcelReaderFindsFieldsAndChildStopsAtFieldEnd() {
        Parcel parcel = Parcel.obtain();
        ParcelReader writer = new ParcelReader(parcel);
        // Writing goes through the same class. The outer fields are numbered 1, 2 and 3, and the
        // nested writer numbers its own field 1 inside field 2.
        writer.openField(1);
        parcel.writeInt(11);
        writer.openField(2);
        ParcelReader nested = (ParcelReader) writer.createChild();
        nested.openField(1);
        parcel.writeString("two");
        nested.closeField();
        writer.openField(3);
        parcel.writeInt(33);
        writer.closeField();

        // Rewound so that reading starts at the first field header.
        parcel.setDataPosition(0);
        ParcelReader reader = new ParcelReader(parcel);
        assertTrue(reader.hasField(2));
        // A child made inside field 2 sees only that field's contents. This is why its hasField(3)
        // fails while the parent then finds field 3.
        ParcelReader child = (ParcelReader) reader.createChild();
        assertTrue(child.hasField(1));
        assertEquals("two", parcel.readString());
        assertFalse(child.hasField(3));
        assertTrue(reader.hasField(3));
        assertEquals(33, parcel.readInt());
        // Past the last field nothing is found, and the answer is false rather than an exception.
        assertFalse(reader.hasField(4));
        parcel.recycle();
    }

    @Test
    public void savedStateCarriesProviderBundleAcrossRecreation() {
        Owner first = new Owner();
        // Restore runs while the lifecycle is still INITIALIZED. savedStateRefusesLateCalls shows
        // it throwing when repeated or once the owner is CREATED.
        first.controller.performRestore(null);
        first.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        // At save the provider's bundle is stored under its key, and the next owner reads it back
        // under the same key from registry.savedState.
        first.controller.registry.components.putIfAbsent("counter", () -> {
            Bundle state = new Bundle();
            state.putInt("count", 7);
            return state;
        });
        // Accepted here because the owner has passed ON_START. The last test shows it refused
        // after ON_STOP.
        first.controller.registry.scheduleRecreation(Recreated.class);
        Bundle saved = new Bundle();
        first.controller.performSave(saved);

        Owner second = new Owner();
        // The second owner reads the saved bundle before ON_CREATE. Its ON_CREATE then recreates
        // Recreated with that owner.
        second.controller.performRestore(saved);
        assertEquals(7, second.controller.registry.savedState.getBundle("counter").getInt("count"));
        second.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        assertSame(second, Recreated.recreatedWith);
    }

    @Test
    public void savedStateRefusesLateCalls() {
        Owner twice = new Owner();
        twice.controller.performRestore(null);
        assertThrows(IllegalStateException.class, () -> twice.controller.performRestore(null));

        Owner created = new Owner();
        created.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        // The owner is already CREATED, which is too late to restore even with a non-null bundle.
        assertThrows(IllegalStateException.class, () -> created.controller.performRestore(new Bundle()));

        Owner stopped = new Owner();
        stopped.controller.performRestore(null);
        stopped.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        stopped.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        stopped.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // ON_STOP closes the window that ON_START opened.
        assertThrows(IllegalStateException.class, () -> stopped.controller.registry.scheduleRecreation(Recreated.class));
    }

    @Test
    public void logUtilsTexts() {
        Fragment fragment = new Fragment();
        assertEquals("package:app", LogUtils.builderOf("package:").append("app").toString());
        assertEquals("ab", LogUtils.concat("a", "b"));
        // surround puts the object's text between the two strings and writes null as the word
        // null.
        assertEquals("[" + fragment + "]", LogUtils.surround("[", fragment, "]"));
        assertEquals("[null]", LogUtils.surround("[", null, "]"));

        StringBuilder sb = LogUtils.builderOf("fragment ");
        // appendAndLog appends the object to the builder and logs the whole builder under the
        // given tag.
        LogUtils.appendAndLog(sb, fragment, "LibraryTest");
        assertEquals("fragment " + fragment, sb.toString());
        assertEquals(sb.toString(), ShadowLog.getLogsForTag("LibraryTest").get(0).msg);

        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layout = new LinearLayoutManager(view.getContext());
        view.setLayoutManager(layout);
        StringBuilder state = new StringBuilder("list");
        // The builder's text, a space, then the view followed by its adapter, layout manager and
        // context as label:value pairs. The same text is returned and is also left in the builder.
        String expected = "list " + view + ", adapter:null, layout:" + layout + ", context:" + view.getContext();
        assertEquals(expected, LogUtils.appendViewState(view, state));
        assertEquals(expected, state.toString());
    }
}
