/*
 * Creates Shiro sessions backed by Redis. Each new session gets a random UUID string id, the
 * shared RedisManager and the current minute timeout, and holds the context host in memory only.
 * Nothing is written to Redis here; the session DAO stores the hash when Shiro calls create, and
 * it also reads this timeout for sessions it rebuilds.
 */
package com.github.cysato.open.shiro;

import com.github.cysato.open.shiro.redis.RedisManager;
import com.github.cysato.open.shiro.redis.RedisSession;

import java.util.UUID;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SessionContext;
import org.apache.shiro.session.mgt.SessionFactory;

/**
 * session factory
 */
public class SuperSessionFactory implements SessionFactory {
    private int sessionTimeMinute = 30;//默认30分钟会话过期
    private RedisManager redisManager;
    public SuperSessionFactory(RedisManager redisManager) {
        this.redisManager = redisManager;
    }


    public Session createSession(SessionContext initData) {
        RedisSession redisSession =  new RedisSession(createSessionId(), redisManager,sessionTimeMinute);
        //如果创建session时包含host，设置对应的host
        if(initData != null) {
            String host = initData.getHost();
            if(host != null) {
                redisSession.setHost(host);
            }
        }
        return redisSession;
    }

    public void setSessionTimeMinute(int sessionTimeMinute) {
        this.sessionTimeMinute = sessionTimeMinute;
    }

    public int getSessionTimeMinute() {
        return sessionTimeMinute;
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }

    /**
     * Subclasses may override this to change id generation, but ids must be non-blank or building
     * the Redis key throws.
     */
    protected String createSessionId() {
        return UUID.randomUUID().toString();
    }
}
