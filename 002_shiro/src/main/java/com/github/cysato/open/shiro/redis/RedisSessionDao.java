/*
 * Persists and rebuilds the Redis sessions made by SuperSessionFactory. create stores the metadata
 * fields and sets the key's expiry. readSession only wraps the id in a new RedisSession with the
 * factory's current timeout, so whether the session exists is checked later through validate.
 */
package com.github.cysato.open.shiro.redis;

import com.github.cysato.open.shiro.SuperSessionFactory;

import java.io.Serializable;
import java.util.Collection;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.SessionDAO;

public class RedisSessionDao  implements SessionDAO {

    private RedisManager redisManager;
    private SuperSessionFactory superSessionFactory;

    public RedisSessionDao(SuperSessionFactory superSessionFactory) {
        this.superSessionFactory = superSessionFactory;
        this.redisManager = superSessionFactory.getRedisManager();
    }

    public Serializable create(Session session) {
        // The cast means only RedisSession instances can be stored; any other Session throws
        // ClassCastException.
        int sessionTimeMinute =  ((RedisSession) session).getSessionTimeMinute();
        //保存session

        String key = RedisSession.getRedisSessionKey((String) session.getId());
        redisManager.putHash(key,RedisSession.SESSION_CREATE_TIME, System.currentTimeMillis());
        redisManager.putHash(key,RedisSession.SESSION_LAST_ACCESS_TIME, System.currentTimeMillis());
        // A null host makes putHash delete the field instead of storing it.
        redisManager.putHash(key,RedisSession.SESSION_HOST, session.getHost());
        redisManager.putHash(key,RedisSession.SESSION_TIMEOUT_MINUTE, sessionTimeMinute);
        // 30 minutes becomes 1,800,000 ms.
        redisManager.expire(key,sessionTimeMinute*60*1000);//设置过期时间,单位毫秒
        return session.getId();
    }


    public Session readSession(Serializable sessionId) throws UnknownSessionException {
        // No Redis lookup happens here, so an unknown id still yields a session object, and its
        // timeout comes from the factory rather than the stored field.
        return new RedisSession((String) sessionId,redisManager,superSessionFactory.getSessionTimeMinute());
    }


    public void update(Session session) throws UnknownSessionException {
        //update session的操作均由redis session来完成，session dao没必要处理
    }

    public void delete(Session session) {
        redisManager.deleteKey(RedisSession.getRedisSessionKey((String) session.getId()));
    }

    public Collection<Session> getActiveSessions() {
        return null;
    }
}
