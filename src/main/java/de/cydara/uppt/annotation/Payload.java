package de.cydara.uppt.annotation;

import de.cydara.uppt.enums.DataType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes one key of a message body
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Payload {
    /**
     * Used inside Processor.requires and Processor.provides to name one body key.
     */
    String key();
    DataType type();
    String description();
}
