package com.renvovan.rainbowchat.logic.contact.model;

/**
 * The value bound to a header row of the friend list (rows with no data of their own use it as
 * is).
 */
public class HeaderItemValue {

    public HeaderItemValue() {
    }
}
