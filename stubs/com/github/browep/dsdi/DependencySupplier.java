// Working replacement for library DSDI (com.github.browep.dsdi), written from this app's callers.
package com.github.browep.dsdi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import javax.inject.Inject;

/**
 * Field injection: inject(object) fills each @Inject field of the object's class, and of its
 * superclasses marked @HasInjectees, with supply(object, fieldType).
 */
public abstract class DependencySupplier {

    /** Something (here the Application) that injects the objects handed to it. */
    public interface CanInject {
        void inject(Object object);
    }

    /** Marks a superclass whose @Inject fields are filled for its subclasses too. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface HasInjectees {
    }

    public abstract Object supply(Object object, Class<?> aClass);

    public void inject(Object object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (c != object.getClass() && !c.isAnnotationPresent(HasInjectees.class)) {
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    field.setAccessible(true);
                    try {
                        field.set(object, supply(object, field.getType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
