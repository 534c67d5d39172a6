/*
 * Boots one application with the promise feature on, a JDBC data source and an in-process
 * HttpServer on a free local port. It drives three TargetRequest beans that differ only in their
 * retry strategy. Each test sets the server's status and reply through static fields and sends
 * through a bean. It then checks the rows of t_cysato_request_data and the bodies the server
 * recorded. Resends happen on a background thread, so tests make rows due, call performMarkNode
 * and poll with await. clean runs before each test because the context and its loop are shared by
 * all tests.
 */
package com.github.cysato.open.http.promise;

import com.github.cysato.open.http.promise.database.JdbcHttpPromiseDatabaseService;
import com.github.cysato.open.http.promise.database.JdbcHttpPromiseDatabaseServiceTest;
import com.github.cysato.open.http.standard.HttpClient;
import com.github.cysato.open.http.standard.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.cysato.util.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The promise jobs in one Spring Boot application, against MariaDB and a local HTTP server.
 */
@SpringBootTest(classes = PromiseFlowTest.App.class, properties = {
		"cysato.http.promise.enable=true",
		"spring.application.name=promise-test",
		"spring.datasource.url=" + JdbcHttpPromiseDatabaseServiceTest.URL,
		"spring.datasource.username=" + JdbcHttpPromiseDatabaseServiceTest.USER,
		"spring.datasource.password=" + JdbcHttpPromiseDatabaseServiceTest.PASSWORD})
class PromiseFlowTest {

	// volatile because the server's handler thread reads these while the test thread changes them.
	static volatile int status = 200;
	static volatile String reply = "ok";
	// Each request body in arrival order, written by the server thread.
	static final List<String> received = new CopyOnWriteArrayList<>();
	// Started during class initialisation; server is declared before url because url's initialiser
	// reads its port.
	static final HttpServer server = startServer();
	// Not final: a failure test points it at a closed port and restores it.
	static String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";

	static HttpServer startServer() {
		try {
			// Port 0 lets the system pick a free port.
			HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			httpServer.createContext("/", exchange -> {
				// The whole body is read before replying, so received holds it by the time the
				// client gets the response.
				received.add(IOUtils.toString(exchange.getRequestBody()));
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
			httpServer.start();
			return httpServer;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SUCCESS only for a 200 whose body is "ok"; bodyIfSuccess throws on any other status. */
	static class PostRequest extends TargetRequest<String> {
		@Override
		protected HttpRequest buildRequest(String data) {
			return HttpClient.post(url).requestBody(data).contentType("text/plain");
		}

		@Override
		protected QueryKey getQueryKey(String data) {
			// The null third key is stored as "", as the failure test checks.
			return new QueryKey(data, "k2", null);
		}

		@Override
		protected ProcessResult process(AutoClosePromiseResponse httpResponse) {
			// bodyIfSuccess throws on any status but 200, so a 500 reaches the framework as an
			// exception from process rather than as FAIL.
			return "ok".equals(httpResponse.bodyIfSuccess()) ? ProcessResult.SUCCESS : ProcessResult.FAIL;
		}
	}

	static class OneRetryRequest extends PostRequest {
		OneRetryRequest() {
			// rePushStrategy is inherited from TargetRequest. With 1, the row is closed at the
			// second failure, as exhaustedStrategyClosesTheRow shows.
			rePushStrategy = new DefaultRePushStrategy(1);
		}
	}

	static class NoRetryRequest extends PostRequest {
		NoRetryRequest() {
			// With 0, the first failure already closes the row.
			rePushStrategy = new DefaultRePushStrategy(0);
		}
	}

	// Auto-configuration supplies the data source, JdbcTemplate and promise beans. The bean method
	// names, such as postRequest, become the handler names stored in each row.
	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class App {
		@Bean
		PostRequest postRequest() {
			return new PostRequest();
		}

		@Bean
		OneRetryRequest oneRetryRequest() {
			return new OneRetryRequest();
		}

		@Bean
		NoRetryRequest noRetryRequest() {
			return new NoRetryRequest();
		}
	}

	@Autowired ApplicationContext context;
	@Autowired JdbcTemplate jdbc;
	@Autowired PromiseManager promiseManager;
	@Autowired PostRequest postRequest;
	@Autowired OneRetryRequest oneRetryRequest;
	@Autowired NoRetryRequest noRetryRequest;

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void clean() throws InterruptedException {
		// let the loop a previous test started finish its pull and mark passes
		Thread.sleep(200);
		// Every test starts with no rows and a server answering 200 "ok".
		jdbc.update("DELETE FROM t_cysato_request_data");
		status = 200;
		reply = "ok";
		received.clear();
	}

	int rows() {
		return jdbc.queryForObject("SELECT count(*) FROM t_cysato_request_data", Integer.class);
	}

	Map<String, Object> onlyRow() {
		return jdbc.queryForMap("SELECT * FROM t_cysato_request_data");
	}

	/** the strategy's delay has passed */
	void makeDue() {
		// Puts every row 5 s in the past so the next pass treats it as due; the tests have at most
		// one row here.
		jdbc.update("UPDATE t_cysato_request_data SET next_request_time = ?", new Timestamp(System.currentTimeMillis() - 5000));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 200 tries of 50 ms, 10 s in all, stopping as soon as the condition holds; the
		// final check gives the failure message.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
	}

	@Test
	void enabledApplicationGetsThePromiseBeans() {
		assertTrue(context.getBean(AppNameProvider.class) instanceof DefaultAppNameProvider);
		assertNotNull(context.getBean(JdbcHttpPromiseDatabaseService.class));
		assertNotNull(context.getBean(CysatoHttpPromiseProperties.class));
	}

	@Test
	void syncSuccessStoresNothing() {
		// A synchronous success is sent once and leaves no row.
		postRequest.request("a");
		assertEquals(1, received.size());
		assertEquals(0, rows());
	}

	@Test
	void syncFailureStoresOneRowForEachKindOfFailure() throws InterruptedException {
		// a non-SUCCESS result, an exception in process, a refused connection
		Runnable[] failures = {
				() -> reply = "not ok",
				() -> status = 500,
				() -> url = url.replaceFirst(":\\d+/", ":" + closedPort() + "/")};
		// Kept so the static url is restored even when an assertion fails, since the other tests
		// send to it.
		String served = url;
		try {
			for (Runnable failure : failures) {
				// Resets status and reply, so each pass has only its own failure in effect.
				clean();
				failure.run();
				postRequest.request("order-1");
				Map<String, Object> row = onlyRow();
				assertEquals("order-1", row.get("key1"));
				assertEquals("k2", row.get("key2"));
				assertEquals("", row.get("key3"));
				assertEquals("postRequest", row.get("handler_bean_name"));
				assertEquals(1, row.get("fail_num"));
				// Equal because buildString leaves out the request's random boundary, so the same
				// data gives the same JSON.
				assertEquals(postRequest.buildRequest("order-1").buildString(), row.get("request_info"));
				// due after the strategy's delay for a first failure, a minute
				assertTrue(((Timestamp) row.get("next_request_time")).getTime() > System.currentTimeMillis() + 30_000);
			}
		} finally {
			url = served;
		}
	}

	static int closedPort() {
		// The port is free again once the socket closes, so nothing listens there.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void loopResendsTheStoredRequestAndDeletesItOnSuccess() throws InterruptedException {
		status = 500;
		postRequest.request("retry-me");
		assertEquals(1, rows());
		// The server recovers before the resend, so the stored request now succeeds.
		status = 200;

		makeDue();
		promiseManager.performMarkNode();
		// The resend runs on another thread after performMarkNode, so the outcome is polled.
		await(() -> rows() == 0);
		// The stored request was sent again with its original body.
		assertEquals("retry-me", received.get(received.size() - 1));
	}

	@Test
	void loopReschedulesWhileTheServerFails() throws InterruptedException {
		status = 500;
		postRequest.request("still-failing");

		makeDue();
		promiseManager.performMarkNode();
		// One resend after the first failure makes fail_num 2.
		await(() -> (Integer) onlyRow().get("fail_num") == 2);
		Map<String, Object> row = onlyRow();
		// Rescheduled into the future and left open, not closed.
		assertTrue(((Timestamp) row.get("next_request_time")).getTime() > System.currentTimeMillis());
		assertEquals(0, row.get("request_close"));
		// The original send plus one resend.
		assertEquals(2, received.size());
	}

	@Test
	void exhaustedStrategyClosesTheRow() throws InterruptedException {
		status = 500;
		oneRetryRequest.request("give-up");

		makeDue();
		promiseManager.performMarkNode();
		// With a strategy of 1, the second failure closes the row instead of rescheduling it.
		await(() -> (Integer) onlyRow().get("request_close") == 1);
		assertEquals(2, onlyRow().get("fail_num"));
	}

	@Test
	void strategyThatStopsAtOnceKeepsTheFailureClosedAndStillSendsAsync() throws InterruptedException {
		status = 500;
		noRetryRequest.request("s-1");
		// Closed at the synchronous failure itself, before any loop pass.
		assertEquals(1, onlyRow().get("request_close"));
		promiseManager.performMarkNode();
		// Nothing is awaited for here, so a fixed pause gives the pass time to run; received
		// staying at 1 shows a closed row is not resent.
		Thread.sleep(500);
		assertEquals(1, received.size());

		clean();
		// The bean is shared by later tests, so synchronous mode is restored in finally.
		noRetryRequest.setSync(false);
		try {
			noRetryRequest.request("a-1");
		} finally {
			noRetryRequest.setSync(true);
		}
		// The async send must both reach the server and leave no row behind.
		await(() -> received.contains("a-1") && rows() == 0);
	}

	@Test
	void rowOfAnUnknownHandlerBeanIsClosed() throws InterruptedException {
		status = 500;
		postRequest.request("orphan");
		// Points the row at a bean name that doesn't exist in the context.
		jdbc.update("UPDATE t_cysato_request_data SET handler_bean_name = ?", "removedHandler");

		makeDue();
		promiseManager.performMarkNode();
		await(() -> (Integer) onlyRow().get("request_close") == 1);
		// Closed without a resend: the server still has only the first body.
		assertEquals(1, received.size());
	}

	@Test
	void asyncSendIsDeliveredAndItsRowDeleted() throws InterruptedException {
		// Sync is restored in finally because the bean is shared by the other tests.
		postRequest.setSync(false);
		try {
			postRequest.request("async-1");
		} finally {
			postRequest.setSync(true);
		}
		await(() -> received.contains("async-1") && rows() == 0);
	}
}
