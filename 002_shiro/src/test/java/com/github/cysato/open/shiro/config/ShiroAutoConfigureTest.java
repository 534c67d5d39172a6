/*
 * Only checks that ShiroAutoConfigure.configure builds its filter factory bean without throwing.
 */
package com.github.cysato.open.shiro.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class ShiroAutoConfigureTest {

    @Test
    void configureBuildsTheFilterFactoryBean() {
        assertDoesNotThrow(() -> new ShiroAutoConfigure().configure());
    }
}
