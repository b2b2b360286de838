package de.cydara.uppt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that processes the messages sent to the eventBus address domain.version.type
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Processor {
    String domain();
    String version();
    String type();
    String description();
    /**
     * Only documentation: AbstractService.start reads domain, version and type alone.
     */
    Payload[] requires() default {};
    Payload[] provides() default {};
}
