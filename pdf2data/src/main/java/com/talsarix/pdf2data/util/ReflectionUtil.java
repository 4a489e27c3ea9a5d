package com.talsarix.pdf2data.util;

import java.lang.reflect.Field;

public class ReflectionUtil {

    /**
     * Returns the declared field made accessible. A missing field is a programming error and is
     * thrown unchecked.
     */
    public static Field getPrivateField(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
