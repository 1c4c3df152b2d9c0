package com.zaldetia.asis.moduleInterface;

/**
 * Callback that returns the new date and the reason as strings.
 */
public interface InterfaceReschedule {
    void submit_reschedule(String schedule_date, String reason);
}
