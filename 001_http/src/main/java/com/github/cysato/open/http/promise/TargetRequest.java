/*
 * Sends an HTTP request built from caller data and records it in a database so that failed calls
 * can be retried later. request first builds a stored record holding the query keys, a random id,
 * the serialized request and this handler's Spring bean name. In sync mode it calls at once;
 * otherwise it only stores the record and queues it with the re-push task factory. handlerRequest
 * runs the call and the subclass's process step, sending any exception or non-SUCCESS result to
 * persistDatabase. A first call inserts the record, while a retry (triggerRetry) reschedules or
 * closes it through the RePushStrategy, and a successful retry deletes it.
 */
package com.github.cysato.open.http.promise;

import com.github.cysato.open.http.exception.HttpRuntimeException;
import com.github.cysato.open.http.promise.database.HttpPromiseDatabaseService;
import com.github.cysato.open.http.promise.database.RequestDataPO;
import com.github.cysato.open.http.standard.HttpClient;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

import java.text.MessageFormat;
import java.util.Date;
import java.util.UUID;

import org.cysato.util.StringUtils;
import org.cysato.util.io.IOUtils;
import org.cysato.util.spring.SpringKit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class TargetRequest<T> {

	private static final Logger log = LoggerFactory.getLogger( TargetRequest.class );

	/**
	 * Filled in by getThisBeanName on first lookup; a subclass may set it beforehand to skip the
	 * Spring lookup.
	 */
	protected String beanName;

	public static final RePushStrategy DEFAULT_RE_PUSH_STRATEGY = new DefaultRePushStrategy();

	/**
	 * Used both for the first nextRequestTime (fail count 1) and for every retry schedule;
	 * subclasses can override getRePushStrategy instead.
	 */
	protected RePushStrategy rePushStrategy = DEFAULT_RE_PUSH_STRATEGY ;

	@Autowired
	private HttpPromiseDatabaseService databaseService;
	@Autowired
	private AppNameProvider appNameProvider;
	@Autowired
	private PromiseManager promiseManager;

	/**
	 * True calls on the caller's thread; false only persists and queues, so the first attempt
	 * happens in the re-push task.
	 */
	protected boolean sync = true;

	/**
	 * 请求
	 * @param data data
	 */
	public void request(T data) {

		// The record is built before any network call in both modes, so key-length or bean-name
		// errors throw before a request is sent.
		RequestDataPO requestDataPO = newRequestDataPO(data);

		if (sync){

			// buildRequest runs again here, so a subclass sees it called twice per synchronous
			// request.
			HttpRequest httpRequest = buildRequest(data);
			handlerRequest(httpRequest,requestDataPO, true);

		}else {

			persistDatabase(requestDataPO, true);
			promiseManager.getRePushTaskFactory().addTask(requestDataPO);
		}
	}

	/**
	 * 处理请求
	 * @param httpRequest http请求
	 * @param requestData 请求数据
	 * @param newCall true - 第一次调用
	 */
	protected void handlerRequest(HttpRequest httpRequest, RequestDataPO requestData, boolean newCall){

		AutoClosePromiseResponse httpResponse = null;
		ProcessResult processResult;

		try {

			//请求
			httpResponse = new AutoClosePromiseResponse( doRequest(httpRequest) );
			// Carries the stored fail count so process can tell which attempt this is.
			httpResponse.setFailNum( requestData.getFailNum() );

		} catch (Throwable e) {

			IOUtils.close( httpResponse );
			log.error(getClass().getSimpleName() + " invoke request error" + e.getMessage(), e);
			persistDatabase(requestData, newCall);

			return ;
		}

		try {

			//处理结果
			processResult = process(httpResponse);

		} catch (Throwable e) {

			log.error(getClass().getSimpleName() + " invoke request error" + e.getMessage(), e);
			persistDatabase(requestData, newCall);

			return ;

		}finally {

			// The response is closed here only while its auto-close flag is still set; otherwise
			// it is left open after this method.
			if( httpResponse.isAutoClose() ){
				IOUtils.close( httpResponse );
			}

		}

		// A successful first call writes nothing to the database; only a successful retry has a
		// stored row to delete.
		if( !ProcessResult.SUCCESS.equals(processResult) ){

			persistDatabase( requestData ,newCall );

		}else if( !newCall ){

			databaseService.deleteRequest( requestData.getRequestId() );
		}

	}

	private RequestDataPO newRequestDataPO(T data) {

		HttpRequest httpRequest = buildRequest(data);

		// Keys default to empty strings, never null, and each non-null key over 100 characters
		// rejects the whole request.
		String key1 = "";
		String key2 = "";
		String key3 = "";

		QueryKey queryKey = getQueryKey(data);
		if ( queryKey != null ) {

			if ( queryKey.getKey1() != null ){

				if ( queryKey.getKey1().length() > 100) {

					throw new HttpRuntimeException("key1.length() > 100 , " + queryKey.getKey1());
				} else {

					key1 = queryKey.getKey1();
				}
			}

			if ( queryKey.getKey2() != null ){

				if ( queryKey.getKey2().length() > 100) {

					throw new HttpRuntimeException("key2.length() > 100 , " + queryKey.getKey2());
				} else {

					key2 = queryKey.getKey2();
				}
			}

			if ( queryKey.getKey3() != null) {

				if ( queryKey.getKey3().length() > 100) {

					throw new HttpRuntimeException("key3.length() > 100 , " + queryKey.getKey3());
				} else {

					key3 = queryKey.getKey3();
				}
			}
		}

		RequestDataPO requestData = new RequestDataPO();
		requestData.setAppName( appNameProvider.getAppName() );
		requestData.setKey1( key1 );
		requestData.setKey2( key2 );
		requestData.setKey3( key3 );
		// This id is the handle later used by the delete, update and close calls.
		requestData.setRequestId(UUID.randomUUID().toString());
		requestData.setRequestInfo( httpRequest.buildString() );

		// The bean name is stored so a retry can locate this handler; a blank name aborts before
		// anything is persisted.
		String thisBeanName = getThisBeanName();
		if( StringUtils.isBlank( thisBeanName )){

			String msg = MessageFormat.format("get bean name of handler class error , bean name is empty , className : {0} ", getClass().getName());
			throw new HttpRuntimeException( msg );
		}

		requestData.setHandlerBeanName( thisBeanName );

		//默认 failNum = 1
		requestData.setFailNum( 1);
		requestData.setMarkTaskComplete( true );
		requestData.setCreateTime( new Date() );
		requestData.setUpdateTime( new Date() );
		requestData.setLastRequestTime( new Date() );
		requestData.setNextRequestTime( getRePushStrategy().getNextCallTime(1) );

		return requestData;
	}

	/**
	 * 持久化到数据库
	 * @param requestData requestData
	 * @param newCall true - 第一次调用
	 */
	protected void persistDatabase(RequestDataPO requestData, boolean newCall) {

		if( newCall ){

			databaseService.persistRequest( requestData );

		}else{

			// Example: stored failNum 2 logs "fail 3 time" and asks the strategy for attempt 3; a
			// null time closes the row, otherwise the row is rescheduled, and both paths increment
			// failNum.
			String msg = MessageFormat.format("{0} request fail {1} time , requestId: {2}", getClass().getSimpleName(),
					requestData.getFailNum() + 1, requestData.getRequestId());
			log.warn(msg);

			RePushStrategy rePushStrategy = getRePushStrategy();
			if( rePushStrategy == null ){
				throw new HttpRuntimeException("RePushStrategy is null");
			}

			Date nextCallTime = rePushStrategy.getNextCallTime( requestData.getFailNum() + 1);
			if( nextCallTime == null) {

				databaseService.closeRequestAndIncreFailNumByRequestId( requestData.getRequestId() );

			}else{

				databaseService.updateNextCallTimeAndIncreFailNumByRequestId(requestData.getRequestId(), nextCallTime );
			}
		}
	}

	/**
	 * 构建请求
	 * @param data data
	 *
	 * @return 请求
	 */
	protected abstract HttpRequest buildRequest(T data);

	protected QueryKey getQueryKey(T data) {

		return new QueryKey( "" , "" , "" );

	}

	/**
	 * 处理结果集
	 * @param httpResponse response 保证不为 null
	 *
	 * @return 处理结果
	 */
	protected abstract ProcessResult process(AutoClosePromiseResponse httpResponse);

	/**
	 * 获取当前 bean name
	 * @return beanName
	 */
	protected String getThisBeanName(){
		if( beanName == null ){
			ApplicationContext context = SpringKit.getContext();
			// Takes the first bean of this type; if none exists, beanName stays null and the
			// lookup repeats on the next call.
			String[] names = context.getBeanNamesForType( getClass() );
			if( names != null && names.length > 0 ){
				beanName = names[0] ;
			}
		}
		return beanName;
	}

	protected RePushStrategy getRePushStrategy(){
		return rePushStrategy;
	}

	/**
	 * 触发重试操作
	 * @param requestDataPO requestDataPO
	 */
	public void triggerRetry(RequestDataPO requestDataPO) {

		// Rebuilds the request from the string written by buildString, and passes newCall false so
		// that a failure reschedules the row instead of inserting it again.
		HttpRequest httpRequest = HttpRequest.parse( requestDataPO.getRequestInfo() );
		handlerRequest(httpRequest,requestDataPO, false);
	}

	protected HttpResponse doRequest( HttpRequest httpRequest ){

		return HttpClient.createHttpClient( httpRequest ).request();
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(final boolean sync) {
		this.sync = sync;
	}
}
