/*
 * Implements RedisManager on a Spring RedisTemplate, storing each hash field and value as
 * Java-serialized bytes through ObjectUtils. Reads and deletes serialize the given hash key the
 * same way, so a field is found only when the caller passes an object that serializes to identical
 * bytes. Missing data comes back as null rather than as an exception.
 */
package com.github.cysato.open.shiro.redis;

import com.github.cysato.open.shiro.ObjectUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

public class RedisTemplateManager implements RedisManager {

    private RedisTemplate<String, Object> redisTemplate;

    public RedisTemplateManager(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void putHash(String key, Map<Object, Object> data) {
        // Null or empty maps do nothing; each entry goes through the single-field put, so null
        // values delete their fields.
        if(data == null || data.size() == 0) {
            return;
        }
        for(Map.Entry<Object,Object> entry : data.entrySet()) {
            putHash(key,entry.getKey(),entry.getValue());
        }
    }

    @Override
    public void putHash(String key, Object hashKey, Object hashValue) {
        // Spring's isEmpty treats both null and the empty string as empty.
        if (StringUtils.isEmpty(key)) {
            throw new NullPointerException("key is null");
        }
        if (StringUtils.isEmpty(hashKey)) {
            throw new NullPointerException("hashKey is null");
        }

        // A null value removes the field; other values must be Serializable to be stored.
        if (hashValue == null) {
            deleteHash(key, hashKey);
            return;
        }
        if (!(hashValue instanceof Serializable)) {
            throw new RuntimeException(hashValue.getClass().getName() + " not impl Serializable");
        }

        byte[] keyBytes = ObjectUtils.serialize(hashKey);
        byte[] valueBytes = ObjectUtils.serialize(hashValue);
        HashOperations<String,byte[], byte[]> hash = redisTemplate.opsForHash();
        hash.put(key,keyBytes,valueBytes);

    }

    @Override
    public <T> T getHash(String key, Object hashKey) {
        byte[] keyBytes = ObjectUtils.serialize(hashKey);
        HashOperations<String,byte[], byte[]>  hash = redisTemplate.opsForHash();
        // A missing field gives null bytes, which deserialize maps to null.
        byte[] bytes  = hash.get(key,keyBytes);
        return ObjectUtils.deserialize(bytes);
    }

    @Override
    public void deleteKey(String key) {
        redisTemplate.delete(key);
    }

    @Override
    public Set<Object> getHashKeys(String key) {
        HashOperations<String,byte[], byte[]>  hash = redisTemplate.opsForHash();
        Set<byte[]> keysBytes = hash.keys(key);
        // Returns null, not an empty set, for a missing or field-less hash.
        if(keysBytes == null || keysBytes.size() == 0) {
            return null;
        }else {
            Set<Object> keys = new HashSet<>();
            for(byte[] keysByte : keysBytes) {
                // Each field name is deserialized back to the object that was stored, e.g. the
                // String constants RedisSession uses.
                keys.add(ObjectUtils.deserialize(keysByte));
            }
            return keys;
        }

    }

    @Override
    public void expire(String key, long expireMs) {
        // The TTL is given in milliseconds and replaces any earlier expiry.
        redisTemplate.expire(key,expireMs,TimeUnit.MILLISECONDS);
    }

    @Override
    public void deleteHash(String key, Object hashKey) {
        //hash key 以序列化后的形式存储
        redisTemplate.opsForHash().delete(key,ObjectUtils.serialize(hashKey));
    }

    @Override
    public boolean hasKey(String key) {
        Boolean hasKey  = redisTemplate.hasKey(key);
        if(hasKey == null){
            // A null answer from Spring is treated as the key being absent.
            hasKey = false;
        }
        return hasKey;
    }
}
