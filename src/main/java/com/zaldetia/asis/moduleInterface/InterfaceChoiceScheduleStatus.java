/*
 * Callback that hands back the chosen schedule status as one string.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceChoiceScheduleStatus {
    void submitScheduleStatus(String status);
}
