/*
 * Level attached to each record. LogdogProxy passes an attribute's level, and RemoteConfigService
 * uses WARN.
 */
package com.rentatro.kms.logdog;

public enum LogdogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
