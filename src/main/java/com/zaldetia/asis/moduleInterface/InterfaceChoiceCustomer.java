package com.zaldetia.asis.moduleInterface;

/**
 * Callback that returns the chosen customer and its teknisi.
 */
public interface InterfaceChoiceCustomer {
    void submit(String customer_id, String customer_name, String teknisi_id, String teknisi_name);
}
