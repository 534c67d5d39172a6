/*
 * Supplies the application name; PromiseManager builds its node id from it.
 */
package com.github.cysato.open.http.promise;

public interface AppNameProvider {

	/**
	 * 当前应用的名称（appName）
	 * @return
	 */
	String getAppName();
}
