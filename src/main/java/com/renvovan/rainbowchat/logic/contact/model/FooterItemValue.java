package com.renvovan.rainbowchat.logic.contact.model;

/**
 * The value bound to a footer row of the friend list.
 */
public class FooterItemValue {

    public FooterItemValue() {
    }
}
