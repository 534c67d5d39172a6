/*
 * Converts objects to and from byte arrays with standard Java serialization; the Redis manager
 * uses it for both hash fields and values. Null maps to null in both directions. Any checked
 * failure is rethrown as a RuntimeException that keeps the cause.
 */
package com.github.cysato.open.shiro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectUtils {
    public static byte[] serialize(Object obj) {
        if (obj == null) {
                return null;
        }
        // Byte arrays are returned as they are, without an object stream header.
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }
        if (!(obj instanceof Serializable)) {
            throw new RuntimeException(obj.getClass().getName() + " not impl Serializable");
        }

        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);) {

            objectOut.writeObject(obj);
            return byteOut.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    public static <T> T deserialize(byte[] bytes) {
        if(bytes == null) {
            return null;
        }
        try (ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
             ObjectInputStream objectIn = new ObjectInputStream(byteIn);
             ) {
            // The cast is unchecked, so a mismatched T shows up as a ClassCastException at the
            // caller's assignment.
            return (T) objectIn.readObject();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
