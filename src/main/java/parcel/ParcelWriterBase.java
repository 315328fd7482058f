package parcel;

import collection.ValueMap;

public abstract class ParcelWriterBase {
    public final ValueMap firstMap;
    public final ValueMap secondMap;
    public final ValueMap thirdMap;

    protected ParcelWriterBase(ValueMap firstMap, ValueMap secondMap, ValueMap thirdMap) {
        this.firstMap = firstMap;
        this.secondMap = secondMap;
        this.thirdMap = thirdMap;
    }

    public abstract ParcelWriterBase startSection();

    public abstract boolean seekField(int field);

    public abstract void beginField(int field);
}
