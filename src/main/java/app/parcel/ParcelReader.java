/*
 * Works over a window of a Parcel laid out as fields, each prefixed by an int size and an int id.
 * openField writes a zero size placeholder and the id and records the placeholder's offset; the
 * next openField or closeField back-patches that size. hasField scans headers forward from
 * position to endPosition. createChild makes a nested instance over the same parcel that shares
 * the method and class caches and adds two spaces of indent.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

public class ParcelReader extends ParcelBase {
    public final Parcel parcel;
    /**
     * Offset of each opened field's size placeholder, keyed by field id; reopening an id
     * overwrites its entry.
     */
    public final SparseIntArray fieldOffsets = new SparseIntArray();
    public final int startPosition;
    public final int endPosition;
    public final String indent;

    /**
     * lastFieldId stays -1 until openField runs, so closeField does nothing before the first
     * field.
     */
    public int lastFieldId = -1;
    public int position = 0;
    public int currentFieldId = -1;

    /**
     * Spans from the parcel's current position to its dataSize, with new empty caches and no
     * indent.
     */
    public ParcelReader(Parcel in) {
        this(in, in.dataPosition(), in.dataSize(), "",
        new ArrayMap<String, Method>(), new ArrayMap<String, Method>(),
        new ArrayMap<String, Class>());
    }

    public ParcelReader(Parcel in, int first, int last, String ind,
                 ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache,
                 ArrayMap<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        this.parcel = in;
        this.startPosition = first;
        this.endPosition = last;
        this.position = startPosition;
        this.indent = ind;
    }

    @Override
    public void closeField() {
        if (lastFieldId >= 0) {
            // Example: a field opened at offset 100 whose data ends at 132 gets size 32 written at
            // 100; the size counts its own 8 header bytes, which is how hasField advances
            // position.
            int offset = fieldOffsets.get(lastFieldId);
            int currentOffset = parcel.dataPosition();

            // Seeking back afterwards puts the write position after the field's content again, so
            // later writes continue there.
            parcel.setDataPosition(offset);
            parcel.writeInt(currentOffset - offset);
            parcel.setDataPosition(currentOffset);
        }
    }

    @Override
    public ParcelBase createChild() {
        // The child ends at this window's end if no header has been scanned yet, otherwise at
        // position, the start of the field after the last one scanned.
        return new ParcelReader(parcel, parcel.dataPosition(),
                position == startPosition ? endPosition : position,
                indent + "  ", readCache, writeCache, classCache);
    }

    @Override
    public boolean hasField(int fieldId) {
        // Walks the [size, id] field headers until the id is found or passed
        while (position < endPosition) {
            if (currentFieldId == fieldId) {
                return true;
            } else if (String.valueOf(currentFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // Each step seeks to the header at position, reads size and id, and moves position
            // past the whole field, leaving the parcel at that field's content.
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            currentFieldId = parcel.readInt();
            position += size;
        }
        // Reached once the window is used up; the last header read may still be the match.
        return currentFieldId == fieldId;
    }

    @Override
    public void openField(int fieldId) {
        closeField();

        lastFieldId = fieldId;
        fieldOffsets.put(lastFieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }
}
