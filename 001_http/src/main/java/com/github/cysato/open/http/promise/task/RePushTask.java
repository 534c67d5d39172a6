/*
 * Runnable that retries one stored request. It looks up the TargetRequest bean named by the
 * record's handlerBeanName and calls triggerRetry with the record. Every run, whether it succeeds,
 * returns early or throws, ends by asking the factory to drop the record. That removal can start
 * the next database pull once no tasks are left.
 */
package com.github.cysato.open.http.promise.task;

import com.github.cysato.open.http.promise.TargetRequest;
import com.github.cysato.open.http.promise.database.HttpPromiseDatabaseService;
import com.github.cysato.open.http.promise.database.RequestDataPO;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

@SuppressWarnings("all")
public class RePushTask implements Runnable{

	private static final Logger log = LoggerFactory.getLogger(RePushTask.class);

	private RequestDataPO requestDataPO;

	private ApplicationContext context;

	private RePushTaskFactory rePushTaskFactory;

	private HttpPromiseDatabaseService databaseService;

	public RePushTask(RequestDataPO requestDataPO, ApplicationContext context,
					  RePushTaskFactory rePushTaskFactory, HttpPromiseDatabaseService databaseService) {
		this.requestDataPO = requestDataPO;
		this.context = context;
		this.rePushTaskFactory = rePushTaskFactory;
		this.databaseService = databaseService;
	}

	public RequestDataPO getRequestData() {
		return requestDataPO;
	}

	public void run() {
		try{
			handle();
		}catch (Throwable e) {
			log.error(getClass().getSimpleName() + " invoke error " + e.getMessage(), e);
		}finally{
			// This is in finally so the factory's pending list shrinks even when the lookup or the
			// retry throws. Without it the count would never reach zero, and no further pull would
			// be requested.
			rePushTaskFactory.removeTask(this);
		}
	}

	private void handle(){
		TargetRequest targetRequest = null;
		try{
			targetRequest = context.getBean(requestDataPO.getHandlerBeanName(), TargetRequest.class);
		}catch (BeansException e) {
			String msg = MessageFormat.format("get TargetRequest bean error , handler bean name : {0} ",
					requestDataPO.getHandlerBeanName());
			log.error(msg + " , " + e.getMessage(), e);
			// A bean that is missing or has the wrong type cannot be retried, so the request is
			// closed in the database by its request id.
			databaseService.closeRequestByRequestId(requestDataPO.getRequestId());
			return;
		}
		if(targetRequest == null){
			String msg = MessageFormat.format("get TargetRequest bean is null , bean name : {0} ",
					requestDataPO.getHandlerBeanName());
			log.error(msg);
			// Unlike the exception path above, a null bean is only logged, and the request stays
			// open in the database.
			return;
		}
		log.info("Re push time : " + requestDataPO.getFailNum()
				+ " , key1: " + requestDataPO.getKey1()
				+ " , key2: " + requestDataPO.getKey2());
		targetRequest.triggerRetry(requestDataPO);
	}
}
