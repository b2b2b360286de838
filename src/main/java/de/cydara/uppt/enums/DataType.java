package de.cydara.uppt.enums;

/**
 * Types of the values in a message body
 */
public enum DataType {
    /**
     * Types a Payload can declare for one key of a message body.
     */
    STRING,
    BOOLEAN,
    JSONArray
}
