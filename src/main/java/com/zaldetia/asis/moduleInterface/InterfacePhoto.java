/*
 * Callback that passes the chosen photo source as one string.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfacePhoto {
    void choicePhoto(String source);
}
