/*
 * Two calls a module receives: its manager, and each gateware event as JSON.
 */
package com.melmelio.gateware;

import org.json.JSONObject;

public interface ModuleInterface {
    void setManager(GatewareManager gatewareManager);
    void dispatchResponse(JSONObject json);
}
