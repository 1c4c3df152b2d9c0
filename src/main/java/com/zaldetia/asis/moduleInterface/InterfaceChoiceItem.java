/*
 * Callback that hands back a chosen item as its id and name.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceChoiceItem {
    void submit_item(String id, String name);
}
