/*
 * Contract for a log sink that takes either plain text or a JSON record at a given level.
 */
package com.rentatro.kms.logdog;

import org.json.JSONObject;

public interface LogdogInterface {
    void log(LogdogLevel level, String message);

    void log(LogdogLevel level, JSONObject jsonObject);
}
