/*
 * Abstract base that stores three maps supplied by a subclass and declares field-numbered
 * operations: starting a nested section, seeking a field, and beginning a field.
 */
package parcel;

import androidx.collection.ArrayMap;

public abstract class ParcelWriterBase {
    /**
     * Public final fields hold the exact map instances passed to the constructor.
     */
    public final ArrayMap<Object, Object> firstMap;
    public final ArrayMap<Object, Object> secondMap;
    public final ArrayMap<Object, Object> thirdMap;

    protected ParcelWriterBase(ArrayMap<Object, Object> firstMap, ArrayMap<Object, Object> secondMap, ArrayMap<Object, Object> thirdMap) {
        this.firstMap = firstMap;
        this.secondMap = secondMap;
        this.thirdMap = thirdMap;
    }

    public abstract ParcelWriterBase startSection();

    public abstract boolean seekField(int field);

    public abstract void beginField(int field);
}
