/*
 * Reads a field, writes a field or calls a method by name through Java reflection, first calling
 * setAccessible so private members can be reached. Every failure is logged as a warning and
 * swallowed, so callers get null or no effect instead of an exception.
 */
package com.jalvimex.list.floating;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String TAG = ReflectionUtils.class.getName();

    /**
     * Only fields declared directly on fromClass are found, not inherited ones, and a null result
     * can mean either a failed lookup or a field whose value really is null.
     */
    public static Object getFieldValue(Class<?> fromClass, String fieldName, Object instance) {
        Object fieldValue = null;

        try {
            Field field = fromClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            fieldValue = field.get(instance);
        }
        catch (Exception ex) {
            Log.w(TAG, Log.getStackTraceString(ex));
        }

        return fieldValue;
    }

    public static void setFieldValue(Class<?> fromClass, String fieldName, Object instance, Object value) {
        try {
            Field field = fromClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
        }
        catch (Exception ex) {
            Log.w(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * parameterTypes must match the declared signature exactly, and void methods also return null.
     */
    public static Object invokeMethod(Class<?> fromClass, String methodName, Class<?>[] parameterTypes, Object receiver, Object... args) {
        Object result = null;

        try {
            Method method = fromClass.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            result = method.invoke(receiver, args);
        }
        catch (Exception ex) {
            Log.w(TAG, Log.getStackTraceString(ex));
        }

        return result;
    }

}
