/*
 * Shows a Shiro session whose state lives in a Redis hash, wired like the tests: one
 * RedisTemplateManager behind a SuperSessionFactory shared by DefaultSessionManager and
 * RedisSessionDao. main starts a session, stores each name=value argument as an attribute, reads
 * everything back through a new lookup by session id and removes the first argument's attribute.
 * It then stops the session to show that its Redis key is gone and that later lookups fail.
 */
package com.github.cysato.open.examples.shiro;

import com.github.cysato.open.shiro.SuperSessionFactory;
import com.github.cysato.open.shiro.redis.RedisSession;
import com.github.cysato.open.shiro.redis.RedisSessionDao;
import com.github.cysato.open.shiro.redis.RedisTemplateManager;

import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionContext;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Keeps a Shiro session in Redis: each argument name=value becomes an attribute, read back through
 * a fresh lookup. Redis is at -Dredis.host and -Dredis.port, localhost:6379 by default.
 */
public class RedisSessionExample {

    public static void main(String[] args) {
        // Integer.getInteger reads a system property, not an environment variable, and falls back
        // to 6379 when it is absent or not a number.
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(
                System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379)));
        connectionFactory.afterPropertiesSet();
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        // plain string keys; hash fields are the bytes RedisTemplateManager serialises
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.byteArray());
        redisTemplate.setHashValueSerializer(RedisSerializer.byteArray());
        redisTemplate.afterPropertiesSet();

        SuperSessionFactory sessionFactory = new SuperSessionFactory(new RedisTemplateManager(redisTemplate));
        DefaultSessionManager sessionManager = new DefaultSessionManager();
        sessionManager.setSessionFactory(sessionFactory);
        sessionManager.setSessionDAO(new RedisSessionDao(sessionFactory));
        sessionManager.setSessionValidationSchedulerEnabled(false);

        DefaultSessionContext sessionContext = new DefaultSessionContext();
        sessionContext.setHost("127.0.0.1");
        Session session = sessionManager.start(sessionContext);
        // getRedisSessionKey turns the session id into the hash key, so getExpire on it reports
        // the session's TTL in seconds.
        String key = RedisSession.getRedisSessionKey((String) session.getId());
        System.out.println("started session " + session.getId() + ", Redis key " + key
                + ", expires in " + redisTemplate.getExpire(key) + " s");
        for (String arg : args) {
            // Splits on the first = only, so "a=b=c" stores name a with value "b=c"; an argument
            // with no = stores an empty string.
            String[] nameValue = arg.split("=", 2);
            session.setAttribute(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }

        DefaultSessionKey sessionKey = new DefaultSessionKey(session.getId());
        // Goes through the manager and its DAO, not through the handle returned by start, so the
        // printed values are what Redis holds.
        Session found = sessionManager.getSession(sessionKey);
        System.out.println("start time:  " + found.getStartTimestamp());
        System.out.println("last access: " + found.getLastAccessTime());
        System.out.println("host:        " + found.getHost());
        System.out.println("timeout:     " + found.getTimeout() + " ms");
        for (String arg : args) {
            String name = arg.split("=", 2)[0];
            System.out.println("attribute " + name + " = " + found.getAttribute(name));
        }
        // Guarded because args[0] exists only when arguments were given; the second getSession
        // shows the removal from a new lookup, which prints null.
        if (args.length > 0) {
            String name = args[0].split("=", 2)[0];
            System.out.println("removed " + name + " (was " + found.removeAttribute(name) + "), now "
                    + sessionManager.getSession(sessionKey).getAttribute(name));
        }

        found.stop();
        System.out.println("stopped; Redis key exists: " + redisTemplate.hasKey(key));
        try {
            // getSession on a stopped session throws InvalidSessionException, which is the
            // expected result here and is only printed.
            sessionManager.getSession(sessionKey);
        } catch (InvalidSessionException e) {
            System.out.println("session is no longer valid: " + e.getMessage());
        }
        // Releases the Lettuce client's connections before main returns.
        connectionFactory.destroy();
    }
}
