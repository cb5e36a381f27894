/*
 * Immutable record made through its Builder. Level and version are fixed when the builder is
 * created and have no setters; operation and info are optional and stay null unless set.
 */
package com.rentatro.kms.compliance.logdog;

import com.rentatro.kms.logdog.LogdogLevel;

import org.json.JSONObject;

/**
 * One log record of the compliance module: level, module version, operation and info.
 */
public class ComplianceAttribute {
    private final LogdogLevel level;
    private final String version;
    private final String operation;
    /**
     * Holds the builder's JSONObject itself, so later changes to that object show up in this
     * record.
     */
    private final JSONObject info;

    private ComplianceAttribute(Builder builder) {
        level = builder.level;
        version = builder.version;
        operation = builder.operation;
        info = builder.info;
    }

    public LogdogLevel getLevel() {
        return level;
    }

    public String getVersion() {
        return version;
    }

    public String getOperation() {
        return operation;
    }

    public JSONObject getInfo() {
        return info;
    }

    /**
     * Setters return the builder for chaining. build can be called more than once, and each call
     * takes the builder's current field values into a new record.
     */
    public static class Builder {
        private final LogdogLevel level;
        private final String version;
        private String operation;
        private JSONObject info;

        private Builder(LogdogLevel level, String version) {
            this.level = level;
            this.version = version;
        }

        /**
         * Sole way to get a builder, because the constructor is private.
         */
        public static Builder newBuilder(LogdogLevel level, String version) {
            return new Builder(level, version);
        }

        public Builder setOperation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder setInfo(JSONObject info) {
            this.info = info;
            return this;
        }

        public ComplianceAttribute build() {
            return new ComplianceAttribute(this);
        }
    }
}
