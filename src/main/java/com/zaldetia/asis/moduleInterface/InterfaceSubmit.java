/*
 * Callback that passes one submitted string value to its implementer.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceSubmit {
    void submit(String value);
}
