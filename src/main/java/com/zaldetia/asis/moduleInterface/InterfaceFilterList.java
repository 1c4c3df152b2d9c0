/*
 * Callback that passes a filter, packed as one JSONObject, to submitFilter.
 */
package com.zaldetia.asis.moduleInterface;

import org.json.JSONObject;

public interface InterfaceFilterList {
    void submitFilter(JSONObject filter);
}
