/* Stand-in for the maker's org.cysato.util library, which can't be used here: only the members this project calls. */
package org.cysato.util.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Holds the running ApplicationContext. A Spring Boot application registers it as an initializer
 * through META-INF/spring.factories, so it captures the context before refresh.
 */
public class SpringKit implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static volatile ApplicationContext context;

    public static ApplicationContext getContext() {
        return context;
    }

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        context = applicationContext;
    }
}
