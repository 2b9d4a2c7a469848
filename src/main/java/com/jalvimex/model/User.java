/*
 * Holds a user's id, email, name and surname, filled either from constructor arguments, from a
 * cursor row via DBManager, or through setters. The email doubles as the username: getUsername and
 * setUsername read and write EMAIL. getFullname joins name and surname for display.
 */
package com.jalvimex.model;

import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;

public class User {
    private String USER_NAME;
    private String USER_SURNAME;
    private String EMAIL;
    private int USER_ID;

    public User(){

    }

    public User(int USER_ID, String EMAIL, String USER_NAME, String USER_SURNAME){
        this.USER_ID = USER_ID;
        this.EMAIL = EMAIL;
        this.USER_NAME = USER_NAME;
        this.USER_SURNAME = USER_SURNAME;
    }

    /**
     * Reads from the cursor's current row, so the caller positions the cursor first.
     */
    public User(Cursor cursor, DBManager database){
        this.USER_ID = database.getInt(cursor,"USER_ID");
        this.EMAIL = database.getString(cursor,"EMAIL");
        this.USER_NAME = database.getString(cursor,"USER_NAME");
        this.USER_SURNAME = database.getString(cursor,"USER_SURNAME");
    }

    public String getName() {
        return USER_NAME;
    }

    public void setName(String name){ this.USER_NAME = name;}

    public String getSurname() {
        return USER_SURNAME;
    }

    public void setSurname(String surname){ this.USER_SURNAME = surname;}

    /**
     * Joins with one space, e.g. name "N" and surname "S" give "N S"; a null part appears as the
     * text "null".
     */
    public  String getFullname(){ return (this.USER_NAME + " " + this.USER_SURNAME);}

    public String getUsername() {
        return EMAIL;
    }

    public void setUsername(String username){
        this.EMAIL = username;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(int USER_ID) {
        this.USER_ID = USER_ID;
    }
}
