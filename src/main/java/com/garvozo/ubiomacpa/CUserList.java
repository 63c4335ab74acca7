package com.garvozo.ubiomacpa;

/**
 * One user: the name, the birth year (userAge), the sex (1 male, 2 female) and the phone.
 * fullText joins them as the key that drops duplicate rows.
 */
public class CUserList {
    public String userName;
    public int userAge;
    public int userSex;
    public String userPhone;
    public String fullText;
}
