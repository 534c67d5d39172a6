/*
 * Deferred action that performs the actual transport call and returns its response.
 */
package com.github.cysato.open.http.standard.interceptor;

import com.github.cysato.open.http.standard.HttpResponse;

public interface HttpInvoker {
    HttpResponse invoke();
}
