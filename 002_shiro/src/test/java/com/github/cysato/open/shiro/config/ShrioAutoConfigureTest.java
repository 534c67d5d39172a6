package com.github.cysato.open.shiro.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class ShrioAutoConfigureTest {

    @Test
    void configureBuildsTheFilterFactoryBean() {
        assertDoesNotThrow(() -> new ShrioAutoConfigure().configure());
    }
}
