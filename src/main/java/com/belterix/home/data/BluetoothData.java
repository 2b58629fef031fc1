/*
 * Holds one packet as a raw byte array tagged with a DataType code, alongside fixed header and
 * kind bytes and the expected payload lengths for the sound and FHR kinds.
 */
package com.belterix.home.data;

public class BluetoothData {

    public static final byte HEADER1 = 0x55;
    public static final byte HEADER2 = (byte)0xaa;
    public static final byte SOUND = 0x09;
    public static final byte FHR = 0x03;

    public class DataType{
        public static final int TYPE_NONE = 0;
        public static final int TYPE_SOUND = 1;
        public static final int TYPE_FHR = 2;
    }

    public static final int SOUND_LENGTH = 114;
    public static final int FHR_LENGTH = 16;

    public byte[] mValue;
    public int dataType = DataType.TYPE_NONE;


    /**
     * The array is sized for the larger kind (114 bytes), so a 16-byte FHR payload also fits;
     * dataType stays TYPE_NONE until set.
     */
    public BluetoothData(){
        mValue = new byte[SOUND_LENGTH];
    }
}
