package com.garvozo.ubiomacpa;

/**
 * The raw header of a .ppg file, after its first 8 bytes, in the order it is read:
 * userName 20 bytes, userAge 4, userSex 4, apgAGE 4, apgTYPE 4, dummy 4, avgHRV 4, userPhone 20.
 * Text fields are UTF-8 padded with NUL bytes; numbers are 4-byte little-endian ints.
 */
public class CUserInfoX {
    public byte[] userName = new byte[20];
    public byte[] userAge = new byte[4];
    public byte[] userSex = new byte[4];
    public byte[] apgAGE = new byte[4];
    public byte[] apgTYPE = new byte[4];
    public byte[] dummy = new byte[4];
    public byte[] avgHRV = new byte[4];
    public byte[] userPhone = new byte[20];
}
