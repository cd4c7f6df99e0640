/*
 * Abstract parcel accessor that works in numbered fields. openField and closeField frame a field,
 * hasField looks for one by its number, and createChild makes an accessor scoped to the current
 * field.
 */
package app.parcel;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the field-framed parcel readers. The three caches are shared with every child made by
 * createChild.
 */
public abstract class ParcelBase {
    /**
     * The constructor stores the given maps without copying them, so every holder of the same map
     * sees entries added through any of them.
     */
    protected final ArrayMap<String, Method> readCache;
    protected final ArrayMap<String, Method> writeCache;
    protected final ArrayMap<String, Class> classCache;

    public ParcelBase(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache,
                      ArrayMap<String, Class> classCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    public abstract void closeField();

    public abstract ParcelBase createChild();

    public abstract boolean hasField(int fieldId);

    public abstract void openField(int fieldId);
}
