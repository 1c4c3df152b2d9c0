package com.zaldetia.asis.moduleInterface;

/**
 * Callback that returns the chosen customer with its key and schedule times.
 */
public interface InterfaceChoiceCustomer {
    void submit(String id_customer, String key, String customer_name, String schedule_times);
}
