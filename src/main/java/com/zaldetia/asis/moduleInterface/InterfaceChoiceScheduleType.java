/*
 * Callback that hands back the chosen schedule type as one string.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceChoiceScheduleType {
    void submitScheduleType(String type);
}
