/*
 * Turns a ComponentAttribute into one JSON record and hands it, at the attribute's own level, to
 * the LogdogService singleton.
 */
package com.rentatro.kms.component.logdog;

import com.rentatro.kms.logdog.LogdogService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes component records to Logdog as JSON: module "Component", version, and operation,
 * submodule and info when they were set.
 */
public class LogdogProxy {
    public static final String MODULE = "Component";

    public void log(ComponentAttribute attribute) {
        JSONObject json = new JSONObject();
        try {
            json.put("module", MODULE);
            json.put("version", attribute.getVersion());
            // put with a null value leaves the key out.
            json.put("operation", attribute.getOperation());
            json.put("submodule", attribute.getSubmodule());
            json.put("info", attribute.getInfo());
        } catch (JSONException e) {
            // A failed put only prints the trace. The record is still logged with the keys put
            // before the failure.
            e.printStackTrace();
        }
        LogdogService.getInstance().log(attribute.getLevel(), json);
    }
}
