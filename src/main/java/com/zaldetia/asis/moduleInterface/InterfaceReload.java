/*
 * Callback with no arguments; implementers reload their data in reload_data.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceReload {
    void reload_data();
}
