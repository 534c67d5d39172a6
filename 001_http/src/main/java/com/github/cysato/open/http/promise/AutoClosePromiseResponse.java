/*
 * Wraps an HttpResponse and passes status, header, timing, request and stream calls straight to
 * it. The body is read at most once: the first body() call caches the text and closes the wrapped
 * response, and later calls return the cached text. It also holds a failure count and an
 * auto-close flag that callers can set and read.
 */
package com.github.cysato.open.http.promise;

import com.github.cysato.open.http.exception.HttpException;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoClosePromiseResponse implements HttpResponse {
	private static final Logger log = LoggerFactory.getLogger(AutoClosePromiseResponse.class);
	private HttpResponse httpResponse;
	/**
	 * Only stored and exposed here; body() closes the wrapped response whatever this flag says.
	 */
	private boolean autoClose = true;
	/**
	 * Stays -1 until a caller sets a failure count.
	 */
	private int failNum = -1;
	/**
	 * Null until body() has read the text; later calls return this cached copy.
	 */
	private String responseBodyText;
	public AutoClosePromiseResponse(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public int getFailNum() {
		return failNum;
	}

	public void setFailNum(int failNum) {
		this.failNum = failNum;
	}

	public void setAutoClose(boolean autoClose){
		this.autoClose = autoClose;
	}

	public boolean isAutoClose(){
		return autoClose;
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
	public String body(){
		if(responseBodyText==null){
			try {
				// Close runs in finally, so the wrapped response is closed even if reading throws;
				// an IOException from close is logged and not rethrown.
				responseBodyText = httpResponse.body();
			} finally {
				try {
					close();
				} catch (IOException e) { log.error(e.getMessage(),e); }
			}
		}
		return responseBodyText;
	}

	@Override
	public String bodyIfSuccess() {
		// A non-success status throws before the body is read, so the response is closed first.
		if(!isSuccess()){
			try {
				close();
			} catch (IOException e) { log.error(e.getMessage(),e); }
			throw new HttpException("http response status : "+getResponseStatus());
		}
		return body();
	}

	@Override
	public InputStream getInputStream() {
		// Goes straight to the wrapped stream, bypassing both the body cache and the close done in
		// body().
		return httpResponse.getInputStream();
	}

	@Override
	public void close() throws IOException {
		httpResponse.close();
	}
}
