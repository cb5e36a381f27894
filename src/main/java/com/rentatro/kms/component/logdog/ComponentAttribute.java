/*
 * Immutable log record built through its nested Builder. Level and version are fixed when the
 * builder is created and have no setters. Operation, submodule and info are optional and stay null
 * unless set.
 */
package com.rentatro.kms.component.logdog;

import com.rentatro.kms.logdog.LogdogLevel;

import org.json.JSONObject;

/**
 * One log record of the component module: level, module version, operation, submodule and info.
 */
public class ComponentAttribute {
    private final LogdogLevel level;
    private final String version;
    private final String operation;
    private final String submodule;
    /**
     * Holds the builder's JSONObject itself, so later changes to that object show up in this
     * record.
     */
    private final JSONObject info;

    private ComponentAttribute(Builder builder) {
        level = builder.level;
        version = builder.version;
        operation = builder.operation;
        submodule = builder.submodule;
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

    public String getSubmodule() {
        return submodule;
    }

    public JSONObject getInfo() {
        return info;
    }

    /**
     * Setters return the builder for chaining. build can be called repeatedly, and each call
     * copies the current field values into a new record.
     */
    public static class Builder {
        private final LogdogLevel level;
        private final String version;
        private String operation;
        private String submodule;
        private JSONObject info;

        private Builder(LogdogLevel level, String version) {
            this.level = level;
            this.version = version;
        }

        /**
         * Sole entry point, because the constructor is private.
         */
        public static Builder newBuilder(LogdogLevel level, String version) {
            return new Builder(level, version);
        }

        public Builder setOperation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder setSubmodule(String submodule) {
            this.submodule = submodule;
            return this;
        }

        public Builder setInfo(JSONObject info) {
            this.info = info;
            return this;
        }

        public ComponentAttribute build() {
            return new ComponentAttribute(this);
        }
    }
}
