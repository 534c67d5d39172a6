/*
 * Implements a Shiro session whose attributes and metadata are fields of one Redis hash. The DAO
 * writes the creation time, last access, host and timeout fields, and this class reads them back.
 * Validity is whether the hash key still exists, so both the Redis expiry set by touch or
 * setTimeout and a stop that deletes the key end the session. Timeout and host are cached in
 * fields and fetched only when null, while attribute calls go to the manager every time.
 */
package com.github.cysato.open.shiro.redis;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.mgt.ValidatingSession;

/**
 * All state lives in the Redis hash "cysato:session:<id>"; an instance only holds the id plus
 * cached timeout and host.
 */
public class RedisSession implements ValidatingSession {
    /**
     * Reserved hash field names; they share the hash with user attributes, so an attribute stored
     * under the same key would overwrite session metadata.
     */
    public static String SESSION_CREATE_TIME = "__SESSION_CREATE_TIME__";
    public static String SESSION_LAST_ACCESS_TIME = "__SESSION_LAST_ACCESS_TIME__";
    public static String SESSION_HOST = "__SESSION_HOST__";
    public static String SESSION_TIMEOUT_MINUTE = "__SESSION_TIMEOUT_MINUTE__";
    //redis key 由 sessionId 生成
    private String sessionId;

    private RedisManager redisManager;

    //会话过期时间 该字段只作为缓存使用，防止频繁查询redis
    private Integer sessionTimeMinute;

    private String host;


    public RedisSession(String sessionId, RedisManager redisManager,  Integer sessionTimeMinute) {
        this.sessionId = sessionId;
        this.redisManager = redisManager;
        this.sessionTimeMinute = sessionTimeMinute;
    }

    public int getSessionTimeMinute() {
        // Loads the stored timeout only when the constructor got null; the value then stays cached
        // for this instance.
        if(sessionTimeMinute == null) {
            String sessionKey = getRedisSessionKey(sessionId);
            sessionTimeMinute = redisManager.getHash(sessionKey,SESSION_TIMEOUT_MINUTE);
        }
        return sessionTimeMinute;
    }

    @Override
    public Serializable getId() {
        return this.sessionId;
    }


    public Date getStartTimestamp() {
        String key = getRedisSessionKey(sessionId);
        // Times are stored as epoch milliseconds, and a missing field or expired key yields null.
        Long time = redisManager.getHash(key,SESSION_CREATE_TIME);
        return time == null ? null : new Date(time);
    }

    public Date getLastAccessTime() {
        String key = getRedisSessionKey(sessionId);
        Long time = redisManager.getHash(key,SESSION_LAST_ACCESS_TIME);
        return time == null ? null : new Date(time);
    }

    /**
     * 获取session过期时间，单位ms
     * @return
     * @throws InvalidSessionException
     */
    public long getTimeout() throws InvalidSessionException {
        //单位毫秒
        return this.sessionTimeMinute * 60 * 1000;
    }

    public void setTimeout(long maxIdleTimeInMillis) throws InvalidSessionException {
        // Integer division truncates: 1,800,000 ms gives 30 minutes, and 90,000 ms gives 1.
        sessionTimeMinute = (int) (maxIdleTimeInMillis / 60L / 1000L);
        //设置redis session过期时间
        String sessionKey = getRedisSessionKey(sessionId);
        // Uses the truncated minute value, so 90,000 ms passed in becomes a 60,000 ms Redis TTL.
        redisManager.expire(sessionKey,getTimeout());
    }

    /**
     * host未缓存时从redis读取
     * @return
     */
    @Override
    public String getHost() {
        if(host ==  null) {
            String sessionKey = getRedisSessionKey(sessionId);
            host = redisManager.getHash(sessionKey,SESSION_HOST);
        }
        return host;
    }

    public void setHost(String host) {
           this.host = host;
    }

    public void touch() throws InvalidSessionException {
        String key = getRedisSessionKey(sessionId);
        // Writes the access time, then renews the expiry as a sliding window: each touch restarts
        // the full timeout, e.g. 30 minutes as 1,800,000 ms.
        redisManager.putHash(key,SESSION_LAST_ACCESS_TIME,System.currentTimeMillis());
        redisManager.expire(key,getSessionTimeMinute()*60*1000);
    }

    public void stop() throws InvalidSessionException {
        String key = getRedisSessionKey(sessionId);
        redisManager.deleteKey(key);
    }

    /**
     * 获取session中的属性key值
     * @return
     * @throws InvalidSessionException
     */
    public Collection<Object> getAttributeKeys() throws InvalidSessionException {
        String key = getRedisSessionKey(sessionId);
        // Returns every hash field, including the reserved metadata fields above, or null when the
        // hash is empty or gone.
        return redisManager.getHashKeys(key);
    }

    public Object getAttribute(Object key) throws InvalidSessionException {
        String sessionKey = getRedisSessionKey(sessionId);
        return redisManager.getHash(sessionKey,key);
    }

    public void setAttribute(Object key, Object value) throws InvalidSessionException {
        String sessionKey = getRedisSessionKey(sessionId);
        redisManager.putHash(sessionKey,key,value);
    }

    public Object removeAttribute(Object key) throws InvalidSessionException {
        // Reads before deleting so the previous value can be returned.
        Object obj = getAttribute(key);
        String sessionKey = getRedisSessionKey(sessionId);
        redisManager.deleteHash(sessionKey,key);
        return obj;
    }

    public static String getRedisSessionKey(String sessionId) {
        // A null or blank id throws here, and every method that touches Redis goes through this,
        // so such sessions fail on first use.
        if(sessionId == null || "".equals(sessionId.trim())) {
            throw new RuntimeException("sessionId is null");
        }
        return "cysato:session:"+sessionId;
    }

    public boolean isValid() {
        String key = getRedisSessionKey(sessionId);
        // A key that Redis expired or that stop deleted reads as invalid; no stored field is
        // checked.
        return redisManager.hasKey(key);
    }

    public void validate() throws InvalidSessionException {
        if(!isValid()) {
            throw new InvalidSessionException("session is invalid sessionId : " + sessionId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RedisSession that = (RedisSession) o;
        // Equality and hash use only the id, so two instances for the same id are interchangeable
        // in collections.
        return Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }
}
