/*
 * Keeps the records whose retry tasks are pending and wraps each added record in a RePushTask for
 * the manager. When a removal empties the list and no pull is in progress, it sets onDbLoading and
 * asks the manager to pull again. The pull task clears the flag through markDbLoadOver when it
 * finishes.
 */
package com.github.cysato.open.http.promise.task;

import com.github.cysato.open.http.promise.PromiseManager;
import com.github.cysato.open.http.promise.database.HttpPromiseDatabaseService;
import com.github.cysato.open.http.promise.database.RequestDataPO;

import java.util.LinkedList;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class RePushTaskFactory {

	private final List<RequestDataPO> data = new LinkedList<RequestDataPO>();

	private PromiseManager promiseManager;

	private ApplicationContext context;

	private HttpPromiseDatabaseService databaseService;

	/**
	 * Set under the lock in removeTask and cleared when a pull ends. Removals that empty the list
	 * while it is set do not request another pull.
	 */
	private volatile boolean onDbLoading;

	public RePushTaskFactory(PromiseManager promiseManager, ApplicationContext context,
							 HttpPromiseDatabaseService databaseService) {
		this.promiseManager = promiseManager;
		this.context = context;
		this.databaseService = databaseService;
	}

	public synchronized void addTask(RequestDataPO requestDataPO) {
		data.add(requestDataPO);
		RePushTask rePushTask = new RePushTask(requestDataPO, context, this, databaseService);
		promiseManager.addRePushTask(rePushTask);
	}

	public int getCurrentTaskSize(){
		return data.size();
	}

	protected void markDbLoadOver(){
		onDbLoading = false;
	}

	protected synchronized void removeTask(RePushTask rePushTask) {
		data.remove(rePushTask.getRequestData());
		// The size check and the setting of the flag happen inside one synchronized block, so two
		// tasks finishing together cannot both request a pull.
		if(getCurrentTaskSize() <= 0 && !onDbLoading){
			onDbLoading = true;
			promiseManager.performPullRequest();
		}
	}
}
