/*
 * Registers the promise beans: a JDBC database service built on the application's DataSource, a
 * default app name provider and the PromiseManager.
 */
package com.github.cysato.open.http.promise;

import com.github.cysato.open.http.promise.database.HttpPromiseDatabaseService;
import com.github.cysato.open.http.promise.database.JdbcHttpPromiseDatabaseService;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Every bean here exists only when cysato.http.promise.enable is true.
 */
@ConditionalOnProperty(prefix = "cysato.http.promise", name = "enable", havingValue = "true")
@Configuration
@EnableConfigurationProperties(CysatoHttpPromiseProperties.class)
public class HttpPromiseAutoConfigure {

	@Bean
	public HttpPromiseDatabaseService httpPromiseDatabaseService(CysatoHttpPromiseProperties promiseProperties, DataSource dataSource){
		return new JdbcHttpPromiseDatabaseService(new JdbcTemplate(dataSource));
	}

	/**
	 * Created only when the application defines no AppNameProvider of its own, so a custom bean
	 * replaces the default.
	 */
	@ConditionalOnMissingBean(AppNameProvider.class)
	@Bean
	public AppNameProvider cysatoAppNameProvider(){
		return new DefaultAppNameProvider();
	}

	/**
	 * PromiseManager's constructor throws if an instance was already created, so this bean can be
	 * built only once per loaded class.
	 */
	@Bean
	public PromiseManager promiseManager(){
		return new PromiseManager();
	}
}
