/*
 * Claims stored requests for this node in batches, then tells the manager what to do next. Each
 * round calls markRequestNodeId, and only if that marks nothing does it call
 * markLostNodeRequestId. The loop stops when a round marks nothing or the running total reaches
 * TASK_MAX_MARK. A total of zero, or any exception, schedules another mark run with 30000;
 * otherwise a pull is requested.
 */
package com.github.cysato.open.http.promise.task;

import com.github.cysato.open.http.promise.PromiseManager;
import com.github.cysato.open.http.promise.database.HttpPromiseDatabaseService;

import org.cysato.util.CostTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class RequestMarkTask implements Runnable{

	private static final Logger log = LoggerFactory.getLogger(RequestMarkTask.class);

	public static final int TASK_MAX_MARK = 5000;

	private String nodeId;

	private int batchSize = 1000;

	private final String appName;

	private HttpPromiseDatabaseService databaseService;

	private PromiseManager promiseManager;

	public RequestMarkTask(String appName, String nodeId,
						   HttpPromiseDatabaseService databaseService, PromiseManager promiseManager) {
		this.appName = appName;
		this.nodeId = nodeId;
		this.databaseService = databaseService;
		this.promiseManager = promiseManager;
	}

	@Override
	public void run() {
		try{
			// A new Task is built on every run so currentMarkSize starts from zero each time.
			Task task = new Task(appName, nodeId, batchSize, databaseService);
			int num = task.doTask();
			if (num == 0){
				// 当前应用程序没有Request 持久化, 暂停线程
				promiseManager.performMarkNode(30000);
			}else{
				promiseManager.performPullRequest();
			}
		}catch (Throwable e){
			log.error(getClass().getSimpleName() + " invoke error , "
					+ e.getMessage(), e);
			// On failure it backs off the same way as when nothing was marked, rather than
			// pulling.
			promiseManager.performMarkNode(30000);
		}
	}

	private static class Task{

		private String appName;
		private String nodeId;
		private int batchSize;
		private HttpPromiseDatabaseService databaseService;
		private int currentMarkSize;

		public Task(String appName, String nodeId, int batchSize, HttpPromiseDatabaseService databaseService) {
			this.appName = appName;
			this.nodeId = nodeId;
			this.batchSize = batchSize;
			this.databaseService = databaseService;
		}

		public int doTask() throws Throwable{
			while (true){
				CostTime costTime = CostTime.start();
				int size = databaseService.markRequestNodeId(appName, nodeId, batchSize);
				long cTime = costTime.end();
				if(size > 0){
					log.info("cysato http rePush mark : " + size + " size , costTime : " + cTime);
				}
				// The second query is only tried when the first one marked nothing in this round.
				if(size <= 0){
					size = databaseService.markLostNodeRequestId(appName, nodeId, batchSize);
				}
				if (size > 0){
					currentMarkSize += size;
					// With batchSize 1000, five full rounds bring the total to 5000 and the loop
					// stops. A short round of 300 keeps looping, because the total is still under
					// 5000, until some round returns 0.
					if(currentMarkSize < TASK_MAX_MARK){
						continue;
					}
				}
				break;
			}
			return currentMarkSize;
		}
	}
}
