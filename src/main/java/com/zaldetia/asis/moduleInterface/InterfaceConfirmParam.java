/*
 * Confirmation callback that passes one string parameter to confirm_param_close.
 */
package com.zaldetia.asis.moduleInterface;

public interface InterfaceConfirmParam {
    void confirm_param_close(String param);
}
