/*
 * Runs this node's background promise tasks on two executors. When Spring passes in the context,
 * it builds the RePushTaskFactory, schedules a RequestMarkTask on a single scheduler thread and
 * creates a five-thread pool for RePushTasks. performPullRequest queues a RequestPullTask with the
 * node id, the database service and the factory. The node id is a shortened app name plus a random
 * suffix, made once.
 */
package com.github.cysato.open.http.promise;

import com.github.cysato.open.http.promise.database.HttpPromiseDatabaseService;
import com.github.cysato.open.http.promise.task.RePushTask;
import com.github.cysato.open.http.promise.task.RePushTaskFactory;
import com.github.cysato.open.http.promise.task.RequestMarkTask;
import com.github.cysato.open.http.promise.task.RequestPullTask;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.cysato.util.RandomUtil;
import org.cysato.util.SimpleThreadFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class PromiseManager implements ApplicationContextAware {
	/**
	 * Also the capacity of the pool's queue, so with five busy threads at most 50 tasks can wait.
	 */
	public static int PULL_BATCH_SIZE = 50;// 每次拉取大小
	private String nodeId;
	/**
	 * It is static, so it guards the whole loaded class and is never reset.
	 */
	private static boolean hasInstance = false;
	private final ScheduledExecutorService scheduledService;
	private ThreadPoolExecutor executor;
	@Autowired private CysatoHttpPromiseProperties properties;
	@Autowired private HttpPromiseDatabaseService databaseService;
	@Autowired private AppNameProvider appNameProvider;
	private RePushTaskFactory rePushTaskFactory;
	public PromiseManager(){
		if(hasInstance){
			throw new RuntimeException(this.getClass().getName() + " must be single instance");
		}
		hasInstance = true;
		scheduledService = new ScheduledThreadPoolExecutor(1,new SimpleThreadFactory("cysato-http-schedule"));
	}
	/**
	 * 标记节点
	 */
	public void performMarkNode(int delayMs){
		// The task receives nodeId when it is built, so nodeId must exist first.
		initNodeId();
		RequestMarkTask requestMarkTask = new RequestMarkTask(
				appNameProvider.getAppName(),
				nodeId,
				databaseService,
				this);
		scheduledService.schedule(requestMarkTask, delayMs, TimeUnit.MILLISECONDS);
	}
	public void performMarkNode(){
		performMarkNode(0);
	}
	/**
	 * 执行拉取请求
	 */
	public void performPullRequest(){
		// The factory is set in setApplicationContext; calling this before then throws.
		if(rePushTaskFactory==null){
			throw new RuntimeException("rePushTaskFactory is null , please wait spring load complete");
		}
		RequestPullTask requestPullTask = new RequestPullTask(nodeId, databaseService, rePushTaskFactory, this);
		scheduledService.schedule(requestPullTask, 0, TimeUnit.MILLISECONDS);
	}

	private void init(ApplicationContext applicationContext){
		rePushTaskFactory = new RePushTaskFactory(this,applicationContext,databaseService);
		// The first mark runs 30000 ms after the context is set.
		performMarkNode(30000);
		// Runs a fixed five threads; when the queue is full, AbortPolicy makes execute throw
		// RejectedExecutionException.
		executor = new ThreadPoolExecutor(5,
				5,
				1, TimeUnit.MINUTES,
				new ArrayBlockingQueue<Runnable>(PULL_BATCH_SIZE),
				new SimpleThreadFactory("cysatoPromise"),
				new ThreadPoolExecutor.AbortPolicy());
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		init(applicationContext);
	}

	public void addRePushTask(RePushTask rePushTask){
		// Throws RejectedExecutionException when the queue is full or after preDestroy has shut
		// the pool down.
		executor.execute(rePushTask);
	}

	@PostConstruct
	public void postConstruct(){
		// Spring calls setApplicationContext before this, and init has already set nodeId through
		// performMarkNode; the null check makes this call harmless.
		initNodeId();
	}

	@PreDestroy
	public void preDestroy(){
		// shutdownNow interrupts running tasks and drops queued ones, including a delayed mark
		// that has not run yet.
		scheduledService.shutdownNow();
		executor.shutdownNow();
	}

	private void initNodeId(){
		if(nodeId==null){
			String appName = appNameProvider.getAppName();
			// For example, 'order-service' loses its dash to become 'orderservice', is cut to
			// 'orderser', and ends up as 'orderser_' plus the random string.
			appName = appName.replaceAll("-","");
			if(appName.length()>8){
				appName = appName.substring(0,8);
			}
			nodeId = appName+"_"+RandomUtil.randomString(6);
		}
	}

	public RePushTaskFactory getRePushTaskFactory() {
		return rePushTaskFactory;
	}
}
