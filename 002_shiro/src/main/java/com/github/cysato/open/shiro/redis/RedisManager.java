package com.github.cysato.open.shiro.redis;

import java.util.Map;
import java.util.Set;

/**
 * Each session is one Redis hash: the key identifies the session, fields hold attributes and
 * bookkeeping values.
 */
public interface RedisManager {

    /**
     * 存储hash
     * @param key
     * @param data
     */
    void putHash(String key, Map<Object,Object> data);

    /**
     * 存储hash
     * @param key
     * @param hashKey
     * @param hashValue
     */
    void putHash(String key, Object hashKey, Object hashValue);

    /**
     * 获取hash值
     * @param key
     * @param hashKey
     * @param <T>
     * @return
     */
    <T> T getHash(String key, Object hashKey);

    /**
     * 删除key
     * @param key
     */
    void deleteKey(String key);

    /**
     * 获取 hashkey
     * @param key
     * @return
     */
    Set<Object> getHashKeys(String key);

    /**
     * key 设置过期对象
     * @param key
     * @param expireMs 多少毫秒后过期
     */
    void expire(String key, long expireMs);

    /**
     * 删除hash
     * @param key
     * @param hashKey
     */
    void deleteHash(String key, Object hashKey);


    /**
     * 判断key是否存在
     * @param key
     * @return true:存在
     */
    boolean hasKey(String key);
}
