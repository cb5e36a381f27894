/*
 * Turns a ComplianceAttribute into a JSON object and passes it, with the attribute's level, to the
 * LogdogService singleton.
 */
package com.rentatro.kms.compliance.logdog;

import com.rentatro.kms.logdog.LogdogService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes compliance records to Logdog as JSON: module "Compliance", version, and operation and
 * info when they were set.
 */
public class LogdogProxy {
    public static final String MODULE = "Compliance";

    public void log(ComplianceAttribute attribute) {
        JSONObject json = new JSONObject();
        try {
            json.put("module", MODULE);
            json.put("version", attribute.getVersion());
            // put with a null value leaves the key out.
            json.put("operation", attribute.getOperation());
            json.put("info", attribute.getInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogdogService.getInstance().log(attribute.getLevel(), json);
    }
}
