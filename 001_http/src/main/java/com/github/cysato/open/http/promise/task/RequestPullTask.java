/*
 * Loads up to PromiseManager.PULL_BATCH_SIZE requests for this node and hands each one to the
 * factory as a retry task. An empty result sends the manager back to marking instead. The finally
 * block clears the factory's loading flag on every exit, including exceptions, so a later removal
 * can request a pull again.
 */
package com.github.cysato.open.http.promise.task;

import com.github.cysato.open.http.promise.PromiseManager;
import com.github.cysato.open.http.promise.database.HttpPromiseDatabaseService;
import com.github.cysato.open.http.promise.database.RequestDataPO;

import java.util.List;

import org.cysato.util.CollectionUtils;
import org.cysato.util.CostTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class RequestPullTask implements Runnable{

	private static final Logger log = LoggerFactory.getLogger(RequestPullTask.class);

	private String nodeId;

	private HttpPromiseDatabaseService databaseService;

	private RePushTaskFactory rePushTaskFactory;

	private PromiseManager promiseManager;

	public RequestPullTask(String nodeId,
						   HttpPromiseDatabaseService databaseService,
						   RePushTaskFactory rePushTaskFactory,
						   PromiseManager promiseManager) {
		this.nodeId = nodeId;
		this.databaseService = databaseService;
		this.rePushTaskFactory = rePushTaskFactory;
		this.promiseManager = promiseManager;
	}

	public void run() {
		try{
			doPull();
		}catch (Throwable e) {
			log.error(getClass().getSimpleName() + " invoke error , "
					+ e.getMessage(), e);
		} finally {
			// Without this, an exception in doPull would leave the flag set and block all further
			// pulls triggered by task removal.
			rePushTaskFactory.markDbLoadOver();
		}
	}

	private int doPull(){
		CostTime pullTime = CostTime.start();
		List<RequestDataPO> requestDataPOList = databaseService.pullRequest(nodeId, PromiseManager.PULL_BATCH_SIZE);
		long costTime = pullTime.end();
		// Only pulls that take longer than 100 are logged.
		if(costTime > 100){
			log.info("pull request cost time : " + costTime);
		}
		if(CollectionUtils.isEmpty(requestDataPOList)){
			// Nothing is left to retry for this node, so the cycle goes back to claiming requests.
			promiseManager.performMarkNode();
			return 0;
		}
		for (RequestDataPO requestDataPO : requestDataPOList) {
			// Each row is recorded as pending by the factory and wrapped in its own RePushTask.
			rePushTaskFactory.addTask(requestDataPO);
		}
		return requestDataPOList.size();
	}
}
