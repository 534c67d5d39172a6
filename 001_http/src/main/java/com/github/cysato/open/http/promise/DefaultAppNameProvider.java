/*
 * Resolves the app name on first use and caches it. It tries the cysato.http.promise appName
 * property first, then spring.application.name, and throws IllegalArgumentException if neither is
 * set or the fallback is blank.
 */
package com.github.cysato.open.http.promise;

import org.cysato.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class DefaultAppNameProvider implements AppNameProvider {
	@Autowired private Environment env;
	@Autowired private CysatoHttpPromiseProperties promiseProperties;
	private String appName;
	public DefaultAppNameProvider(){
	}
	@Override
	public String getAppName(){
		if(appName==null){
			appName = promiseProperties.getPromise().getAppName();
			// A configured appName is used as is, even if blank; only the spring.application.name
			// fallback is checked for blank.
			if(appName==null){
				appName = env.getProperty("spring.application.name", String.class);
				if(StringUtils.isBlank(appName)){
					throw new IllegalArgumentException("appName is empty , you can set 'spring.application.name' to define this ");
				}
			}
		}
		return appName;
	}
}
