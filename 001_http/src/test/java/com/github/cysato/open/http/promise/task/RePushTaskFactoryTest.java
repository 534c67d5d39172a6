/*
 * Checks that RePushTaskFactory keeps its running-task count right under contention. Four threads
 * each add 50,000 tasks while a mocked PromiseManager removes each task as soon as it is queued,
 * so adds and removes interleave across threads. With every task both added and removed, the count
 * must end at zero and no thread may throw.
 */
package com.github.cysato.open.http.promise.task;

import com.github.cysato.open.http.promise.PromiseManager;
import com.github.cysato.open.http.promise.database.RequestDataPO;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

class RePushTaskFactoryTest {

	@Test
	void tasksAddedWhileOthersFinishAreCountedRight() throws InterruptedException {
		PromiseManager promiseManager = mock(PromiseManager.class);
		RePushTaskFactory factory = new RePushTaskFactory(promiseManager, null, null);
		// each task finishes as soon as it is queued, as a quick worker would
		doAnswer(invocation -> {
			// Calling removeTask from inside addRePushTask means a removal can run before its
			// addTask returns, which is the ordering the count has to survive.
			factory.removeTask(invocation.getArgument(0));
			return null;
		}).when(promiseManager).addRePushTask(any());

		List<Throwable> errors = new CopyOnWriteArrayList<>();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				try {
					for (int n = 0; n < 50_000; n++) {
						factory.addTask(new RequestDataPO());
					}
				} catch (Throwable e) {
					errors.add(e);
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(0, errors.size(), errors.toString());
		// Each of the 200,000 adds is matched by one remove, so any lost update leaves a nonzero
		// count.
		assertEquals(0, factory.getCurrentTaskSize());
	}
}
