/*
 * Callback with no arguments, signalled through confirm_close after confirming.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceConfirm {
    void confirm_close();
}
