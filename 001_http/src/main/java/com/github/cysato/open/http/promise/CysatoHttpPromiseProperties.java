package com.github.cysato.open.http.promise;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "cysato.http")
public class CysatoHttpPromiseProperties {

	/**
	 * Bound from the cysato.http.promise.* properties; its enable flag gates the auto
	 * configuration.
	 */
	private PromiseProperties promise = new PromiseProperties();

	@Data
	public static class PromiseProperties {
		private boolean enable = false;
		private String appName;//如果没有配置，会默认获取 spring.application.name
		private int maxThreadPoolSize = 5;
	}
}
