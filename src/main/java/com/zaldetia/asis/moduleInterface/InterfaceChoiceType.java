/*
 * Callback that hands back a chosen type as its id and name.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceChoiceType {
    void submit_type(String id, String name);
}
