/*
 * Callback that hands back a chosen month and year as integers.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceChoiceMonthYear {
    void submitMonthYear(int month, int year);
}
