/*
 * Forwards each HttpResponse call unchanged to the wrapped response and adds a mutable autoClose
 * flag that callers can read or set. The flag is only stored and reported here; no delegated
 * method, close included, checks it.
 */
package com.github.cysato.open.http.promise;

import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * 包装另一个 HttpResponse, 并带有 autoClose 标记。
 */
public class AutoCloseHttpResponse implements HttpResponse {
	/**
	 * The constructor does not check for null, so a null wrapped response makes every delegated
	 * call throw NullPointerException.
	 */
	private HttpResponse httpResponse;
	/**
	 * Starts as true, so a new wrapper reports auto-close until setAutoClose(false) is called.
	 */
	private boolean autoClose = true;
	
	public AutoCloseHttpResponse(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}
	
	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}
	
	public boolean isAutoClose() {
		return this.autoClose;
	}
	
	@Override
	public boolean isSuccess() {
		return httpResponse.isSuccess();
	}

	@Override
	public int getResponseStatus() {
		return httpResponse.getResponseStatus();
	}

	@Override
	public String getHeader(String name) {
		return httpResponse.getHeader(name);
	}

	@Override
	public HttpRequest getRequest() {
		return httpResponse.getRequest();
	}

	@Override
	public List<String> getHeaders(String name) {
		return httpResponse.getHeaders(name);
	}

	@Override
	public Set<String> getHeaderNames() {
		return httpResponse.getHeaderNames();
	}

	@Override
	public int getCostTime() {
		return httpResponse.getCostTime();
	}

	@Override
	public int getDnsTime() {
		return httpResponse.getDnsTime();
	}

	@Override
	public String body() {
		return httpResponse.body();
	}

	@Override
	public String bodyIfSuccess() {
		return httpResponse.bodyIfSuccess();
	}

	@Override
	public InputStream getInputStream() {
		return httpResponse.getInputStream();
	}

	@Override
	public void close() throws IOException {
    	// Closes the wrapped response whatever the autoClose flag holds.
    	httpResponse.close();
	}

}
