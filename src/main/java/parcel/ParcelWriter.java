/*
 * Reads and writes length-prefixed field sections in an Android Parcel. Each section starts with
 * an int size, which counts its own 8-byte header, followed by an int field id. `beginField`
 * writes a header with a size of 0 and fills in the previous field's size once the next field
 * begins. `seekField` walks headers from `position` toward `end`, skipping whole sections, and
 * relies on ids appearing in ascending order. `startSection` makes a child writer for a nested
 * range that shares the parcel and the three maps.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelWriter extends ParcelWriterBase {
    public final Parcel parcel;
    /**
     * Maps each field id to the data position of its size placeholder.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public final int start;
    public final int end;

    public final String indent;

    /**
     * Data position of the next section header that `seekField` reads.
     */
    public int position;
    /**
     * Field whose size is still 0; it is filled in only when a later `beginField` runs.
     */
    public int pendingField = -1;
    /**
     * Id from the last header read, or -1 before any header is read.
     */
    public int currentField = -1;

    public ParcelWriter(Parcel parcel) {
        // Covers the parcel from its current data position up to its data size.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>());
    }

    public ParcelWriter(Parcel parcel, int start, int end, String indent, ArrayMap<Object, Object> firstMap, ArrayMap<Object, Object> secondMap, ArrayMap<Object, Object> thirdMap) {
        super(firstMap, secondMap, thirdMap);

        this.parcel = parcel;
        this.start = start;
        this.end = end;

        this.position = start;
        this.indent = indent;
    }

    @Override
    public final ParcelWriter startSection() {
        // The child starts at the current data position; its end is this writer's end if nothing
        // has been read yet, otherwise `position`, which after a match is the end of the matched
        // section.
        return new ParcelWriter(this.parcel, this.parcel.dataPosition(), this.position == this.start ? this.end : this.position, this.indent + "  ", this.firstMap, this.secondMap, this.thirdMap);
    }

    @Override
    public final boolean seekField(int field) {
        // Example: with start 0 and end 40, a section at 0 of size 20 for field 3, and one at 20
        // of size 20 for field 5, calling `seekField(5)` reads both headers, stops with position
        // 40 and returns true. A freshly read match leaves the parcel at that field's payload.
        while (position < end) {
            if (currentField == field) {
                return true;
            }
            if (currentField > field) {
                return false;
            }

            parcel.setDataPosition(position);
            int sectionSize = parcel.readInt();
            currentField = parcel.readInt();
            position += sectionSize;
        }

        return currentField == field;
    }

    @Override
    public final void beginField(int field) {
        // Example: field 3 begins at 100 and its payload runs to 120; `beginField(5)` writes 20 at
        // 100, returns to 120 and records 120 for field 5.
        if (pendingField >= 0) {
            int fieldStart = offsets.get(pendingField);
            int fieldPosition = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            parcel.writeInt(fieldPosition - fieldStart);
            parcel.setDataPosition(fieldPosition);
        }

        pendingField = field;
        offsets.put(field, parcel.dataPosition());
        parcel.writeInt(0); // placeholder for section size
        parcel.writeInt(field);
    }
}
