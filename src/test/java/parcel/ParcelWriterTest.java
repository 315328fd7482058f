/*
 * Round-trips field-numbered data through one Parcel. A ParcelWriter marks each field with
 * beginField while the test writes the value straight into the parcel. The parcel is then rewound,
 * and a second ParcelWriter over it finds fields with seekField. Field numbers rise within each
 * section, and each section is closed with beginField(FIN).
 */
package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {
    /**
     * Field number passed to beginField to close a section; as Integer.MAX_VALUE it is above every
     * field number used here.
     */
    private static final int FIN = Integer.MAX_VALUE;

    @Test
    public void lesChampsEtLaSectionImbriqueeSeRetrouvent() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.beginField(2);
        parcel.writeInt(200);
        writer.beginField(9);
        ParcelWriter section = writer.startSection();
        section.beginField(1);
        parcel.writeInt(11);
        section.beginField(3);
        parcel.writeInt(33);
        // Closes the nested section before the outer writer goes on to field 10.
        section.beginField(FIN);
        writer.beginField(10);
        parcel.writeInt(1000);
        writer.beginField(FIN);

        parcel.setDataPosition(0);
        ParcelWriter lecteur = new ParcelWriter(parcel);
        assertTrue(lecteur.seekField(2));
        assertEquals(200, parcel.readInt());
        assertTrue(lecteur.seekField(9));
        ParcelWriter imbrique = lecteur.startSection();
        // Field 1 is skipped; the reader then seeks outer field 10 from inside the section, so
        // seeking must pass over the rest of the section.
        assertTrue(imbrique.seekField(3));
        assertEquals(33, parcel.readInt());
        assertTrue(lecteur.seekField(10));
        assertEquals(1000, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void unChampAbsentSArreteAuChampSuivant() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.beginField(2);
        writer.beginField(10);
        writer.beginField(FIN);

        parcel.setDataPosition(0);
        ParcelWriter lecteur = new ParcelWriter(parcel);
        // Field 5 was never written: the seek fails on reaching 10 and still leaves 10 readable,
        // as the next assertion checks.
        assertFalse(lecteur.seekField(5));
        assertTrue(lecteur.seekField(10));
        parcel.recycle();
    }
}
