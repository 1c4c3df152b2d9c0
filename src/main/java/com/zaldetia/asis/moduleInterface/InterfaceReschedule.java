package com.zaldetia.asis.moduleInterface;

/**
 * Callback that returns the new date and time as strings.
 */
public interface InterfaceReschedule {
    void submit_reschedule(String date, String time);
}
