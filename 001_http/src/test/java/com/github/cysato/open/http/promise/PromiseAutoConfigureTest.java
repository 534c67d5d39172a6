/*
 * Starts short-lived application contexts with ApplicationContextRunner. They check that the
 * promise auto-configuration adds nothing when disabled, and how DefaultAppNameProvider picks the
 * application name.
 */
package com.github.cysato.open.http.promise;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Contexts without a PromiseManager: only one may exist in a JVM, and PromiseFlowTest holds it.
 */
class PromiseAutoConfigureTest {

	/**
	 * Registers only the properties and the name provider, without the auto-configuration, so
	 * these contexts never build a PromiseManager.
	 */
	@Configuration
	@EnableConfigurationProperties(CysatoHttpPromiseProperties.class)
	static class AppNameConfig {
		@Bean
		AppNameProvider appNameProvider() {
			return new DefaultAppNameProvider();
		}
	}

	@Test
	void notEnabledGivesNoPromiseBeans() {
		// With enable=false the context still starts, and none of the three promise beans exist.
		new ApplicationContextRunner()
				.withConfiguration(AutoConfigurations.of(HttpPromiseAutoConfigure.class))
				.withPropertyValues("cysato.http.promise.enable=false")
				.run(context -> {
					assertThat(context).hasNotFailed();
					assertThat(context).doesNotHaveBean(PromiseManager.class);
					assertThat(context).doesNotHaveBean(AppNameProvider.class);
					assertThat(context).doesNotHaveBean(CysatoHttpPromiseProperties.class);
				});
	}

	@Test
	void appNameFromThePropertyElseTheApplicationNameElseAnError() {
		// ApplicationContextRunner is immutable: each withPropertyValues call returns a new
		// runner, so each of the three runs has only its own properties on top of AppNameConfig.
		ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(AppNameConfig.class);
		// The app-name property wins over spring.application.name.
		runner.withPropertyValues("cysato.http.promise.app-name=orders", "spring.application.name=shop")
				.run(context -> assertEquals("orders", context.getBean(AppNameProvider.class).getAppName()));
		runner.withPropertyValues("spring.application.name=shop")
				.run(context -> assertEquals("shop", context.getBean(AppNameProvider.class).getAppName()));
		// A blank name still lets the context start; the failure only comes when getAppName is
		// called.
		runner.withPropertyValues("spring.application.name= ")
				.run(context -> assertThrows(IllegalArgumentException.class,
						() -> context.getBean(AppNameProvider.class).getAppName()));
	}
}
