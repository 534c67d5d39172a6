/*
 * Drives RedisSession through Shiro's DefaultSessionManager against a live Redis, so each check
 * goes through the calls an application would make. Setup wires one RedisTemplateManager into a
 * SuperSessionFactory that the manager and RedisSessionDao share, and each test starts a new
 * session from a context with host 127.0.0.1. Assertions read the Redis hash under
 * cysato:session:<id> directly, checking stored fields and the key's TTL, and compare it with what
 * the manager and a second handle read back.
 */
package com.github.cysato.open.shiro.redis;

import com.github.cysato.open.shiro.SuperSessionFactory;

import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionContext;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The session jobs through Shiro's DefaultSessionManager, against Redis on localhost:6379.
 */
class RedisSessionTest {

    static LettuceConnectionFactory connectionFactory;
    static RedisTemplate<String, Object> redisTemplate;
    static RedisTemplateManager redisManager;
    static DefaultSessionManager sessionManager;
    static RedisSessionDao sessionDao;

    Session session;
    DefaultSessionKey sessionKey;
    String redisKey;

    @BeforeAll
    static void connect() {
        // afterPropertiesSet must run before first use; it sets up the Lettuce client for the
        // standalone configuration.
        connectionFactory = new LettuceConnectionFactory(new RedisStandaloneConfiguration("localhost", 6379));
        connectionFactory.afterPropertiesSet();
        redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        // Without the byte-array hash serialisers, RedisTemplate would apply its default JDK
        // serialisation on top of the bytes RedisTemplateManager already produces.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.byteArray());
        redisTemplate.setHashValueSerializer(RedisSerializer.byteArray());
        redisTemplate.afterPropertiesSet();
        redisManager = new RedisTemplateManager(redisTemplate);
        SuperSessionFactory sessionFactory = new SuperSessionFactory(redisManager);
        sessionDao = new RedisSessionDao(sessionFactory);
        sessionManager = new DefaultSessionManager();
        sessionManager.setSessionFactory(sessionFactory);
        sessionManager.setSessionDAO(sessionDao);
        // The validation scheduler is off so no background thread touches sessions while the tests
        // run; expiry is checked through the Redis TTL instead.
        sessionManager.setSessionValidationSchedulerEnabled(false);
    }

    @AfterAll
    static void disconnect() {
        connectionFactory.destroy();
    }

    @BeforeEach
    void startSession() {
        DefaultSessionContext context = new DefaultSessionContext();
        context.setHost("127.0.0.1");
        session = sessionManager.start(context);
        sessionKey = new DefaultSessionKey(session.getId());
        // The key is built by hand, not through RedisSession.getRedisSessionKey, so these tests
        // also fix its format.
        redisKey = "cysato:session:" + session.getId();
    }

    @Test
    void startStoresTheFieldsAndExpiresAfterTheTimeout() {
        long now = System.currentTimeMillis();
        assertEquals("127.0.0.1", redisManager.getHash(redisKey, RedisSession.SESSION_HOST));
        // A new session stores a 30-minute timeout, so the key's TTL starts at 1800 s and
        // getTimeout reports 1800_000 ms; the 1790 to 1800 window allows for time passed since
        // start.
        assertEquals(Integer.valueOf(30), redisManager.getHash(redisKey, RedisSession.SESSION_TIMEOUT_MINUTE));
        long created = redisManager.<Long>getHash(redisKey, RedisSession.SESSION_CREATE_TIME);
        assertTrue(now - created < 5000);
        assertNotNull(redisManager.getHash(redisKey, RedisSession.SESSION_LAST_ACCESS_TIME));
        long ttl = redisTemplate.getExpire(redisKey);
        assertTrue(ttl > 1790 && ttl <= 1800, "ttl " + ttl);
        assertEquals("127.0.0.1", sessionManager.getSession(sessionKey).getHost());
        assertEquals(1800_000L, session.getTimeout());
    }

    @Test
    void sessionWithoutAHostStarts() {
        // A context with no host still starts a session, and its host reads back as null.
        Session noHost = sessionManager.start(new DefaultSessionContext());
        Session found = sessionManager.getSession(new DefaultSessionKey(noHost.getId()));
        assertNull(found.getHost());
        assertEquals(1800_000L, found.getTimeout());
        noHost.stop();
    }

    @Test
    void attributesAreSeenThroughASecondHandle() {
        session.setAttribute("user", "alice");
        session.setAttribute("count", 3);

        // other is read separately through the DAO from the same hash, so values set on session
        // show up on it, and removeAttribute returns the old value and clears the key for both.
        Session other = sessionDao.readSession(session.getId());
        assertEquals("alice", other.getAttribute("user"));
        assertEquals(3, sessionManager.getSession(sessionKey).getAttribute("count"));
        assertTrue(other.getAttributeKeys().containsAll(java.util.Arrays.asList("user", "count")));
        assertEquals("alice", session.removeAttribute("user"));
        assertNull(other.getAttribute("user"));
        assertFalse(other.getAttributeKeys().contains("user"));
    }

    @Test
    void touchAndSetTimeoutMoveTheExpiry() throws InterruptedException {
        long before = redisManager.<Long>getHash(redisKey, RedisSession.SESSION_LAST_ACCESS_TIME);
        // setTimeout(120_000) cuts the key's TTL to at most 120 s; the later touch pushes it back
        // above 1790 s.
        session.setTimeout(120_000);
        long ttl = redisTemplate.getExpire(redisKey);
        assertTrue(ttl > 100 && ttl <= 120, "ttl " + ttl);

        // Sleeping 5 ms makes the new last-access time strictly later at millisecond resolution.
        Thread.sleep(5);
        session.touch();
        assertTrue(redisManager.<Long>getHash(redisKey, RedisSession.SESSION_LAST_ACCESS_TIME) > before);
        assertTrue(redisTemplate.getExpire(redisKey) > 1790);
    }

    @Test
    void stopOrExpiryMakesTheSessionInvalid() throws InterruptedException {
        // stop deletes the hash, after which the manager rejects the key. The second half starts a
        // fresh session and shortens its key's life with redisManager.expire, so 50 ms later the
        // manager already treats it as invalid.
        session.stop();
        assertFalse(redisTemplate.hasKey(redisKey));
        assertThrows(InvalidSessionException.class, () -> sessionManager.getSession(sessionKey));

        startSession();
        redisManager.expire(redisKey, 1);
        Thread.sleep(50);
        assertThrows(InvalidSessionException.class, () -> sessionManager.getSession(sessionKey));
    }
}
