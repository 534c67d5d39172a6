/*
 * Checks ObjectUtils: a serialisable map survives serialize then deserialize, a byte array comes
 * back as the very same instance instead of being serialised again, null deserialises to null, and
 * a non-Serializable object makes serialize throw.
 */
package com.github.cysato.open.shiro;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ObjectUtilsTest {

    @Test
    void roundTripsAndPassesBytesThrough() {
        Map<String, Integer> value = new HashMap<>();
        value.put("a", 1);
        assertEquals(value, ObjectUtils.deserialize(ObjectUtils.serialize(value)));
        byte[] bytes = {1, 2, 3};
        assertSame(bytes, ObjectUtils.serialize(bytes));
        assertNull(ObjectUtils.deserialize(null));
    }

    @Test
    void rejectsAnObjectThatIsNotSerializable() {
        assertThrows(RuntimeException.class, () -> ObjectUtils.serialize(new Object()));
    }
}
