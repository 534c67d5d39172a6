/*
 * Exercises JdbcHttpPromiseDatabaseService against a live MariaDB table t_cysato_request_data,
 * checking its writes by reading raw rows back through the same JdbcTemplate. Every test starts
 * from an emptied table and a fresh service, builds rows with the data helper, and drives the
 * claim cycle in the order the service expects: persist, then markRequestNodeId or
 * markLostNodeRequestId to claim due rows for a node, then pullRequest to read what that node
 * holds. Close and next-time updates are judged by whether a later claim still picks the row up.
 */
package com.github.cysato.open.http.promise.database;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Against the local MariaDB that scripts/mariadb.sh prepares.
 */
public class JdbcHttpPromiseDatabaseServiceTest {

	public static final String URL = "jdbc:mariadb://localhost:3306/cysato_promise";
	public static final String USER = "cysato";
	public static final String PASSWORD = "cysato";
	private static final String APP = "db-test";

	/**
	 * Shared with the service, so the test's direct SQL and the service's statements reach the
	 * same database; DriverManagerDataSource opens a new connection per call instead of pooling.
	 */
	private final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(URL, USER, PASSWORD));
	private JdbcHttpPromiseDatabaseService service;

	@BeforeEach
	void clean() {
		// Emptying the whole table, not only this app's rows, keeps absolute counts such as
		// count(*) == 0 exact.
		jdbc.update("DELETE FROM t_cysato_request_data");
		service = new JdbcHttpPromiseDatabaseService(jdbc);
	}

	/**
	 * Builds a row that is already due: nextRequestTime is one minute back (now - 60_000 ms) and
	 * failNum starts at 1. Each call gets a random UUID request id, so repeated calls never
	 * collide. key2 and key3 are empty strings, not null.
	 */
	private RequestDataPO data(String handler) {
		RequestDataPO data = new RequestDataPO();
		data.setRequestId(UUID.randomUUID().toString());
		data.setAppName(APP);
		data.setKey1("k1");
		data.setKey2("");
		data.setKey3("");
		data.setRequestInfo("{\"url\":\"http://localhost/\"}");
		data.setHandlerBeanName(handler);
		data.setFailNum(1);
		data.setMarkTaskComplete(true);
		data.setCreateTime(new Date());
		data.setUpdateTime(new Date());
		data.setLastRequestTime(new Date());
		data.setNextRequestTime(new Date(System.currentTimeMillis() - 60_000));
		return data;
	}

	private String persist(String handler) {
		return service.persistRequest(data(handler));
	}

	/**
	 * Reads by column name straight from the table, bypassing the service's own mapping, so the
	 * assertions check what was actually stored.
	 */
	private Map<String, Object> row(String requestId) {
		return jdbc.queryForMap("SELECT * FROM t_cysato_request_data WHERE request_id = ?", requestId);
	}

	@Test
	void persistThenDeleteAndUnknownDeleteThrows() {
		String id = persist("handlerA");
		Map<String, Object> row = row(id);
		assertEquals(APP, row.get("app_name"));
		assertEquals("k1", row.get("key1"));
		assertEquals("handlerA", row.get("handler_bean_name"));
		assertEquals(1, row.get("fail_num"));

		service.deleteRequest(id);
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM t_cysato_request_data", Integer.class));
		// A second delete of the same id must throw, so deleteRequest treats a missing row as an
		// error, not as a no-op.
		assertThrows(RuntimeException.class, () -> service.deleteRequest(id));
	}

	@Test
	void markClaimsDueRowsForOneNodeAndPullReadsThem() {
		// Of three APP rows, two are due and one is ten minutes ahead (now + 600_000 ms). node1
		// claims exactly the two due ones; node2 then gets none because claimed rows are not
		// claimed again, and another app name matches none.
		String id = persist("handlerA");
		persist("handlerA");
		RequestDataPO later = data("handlerA");
		later.setNextRequestTime(new Date(System.currentTimeMillis() + 600_000));
		service.persistRequest(later);

		// the row not due yet is left
		assertEquals(2, service.markRequestNodeId(APP, "node1", 10));
		assertEquals(0, service.markRequestNodeId(APP, "node2", 10));
		assertEquals(0, service.markRequestNodeId("other-app", "node2", 10));
		List<RequestDataPO> pulled = service.pullRequest("node1", 10);
		assertEquals(2, pulled.size());
		assertTrue(service.pullRequest("node2", 10).isEmpty());
		RequestDataPO first = pulled.stream().filter(p -> p.getRequestId().equals(id)).findFirst().get();
		assertEquals("handlerA", first.getHandlerBeanName());
		assertEquals("{\"url\":\"http://localhost/\"}", first.getRequestInfo());
		assertEquals(1, first.getFailNum());
	}

	@Test
	void updateNextCallTimeIncrementsFailNumAndReleasesTheRow() {
		String id = persist("handlerA");
		service.markRequestNodeId(APP, "node1", 10);
		// Cut to whole seconds so the stored next_request_time still compares equal if the column
		// keeps no milliseconds; ten minutes ahead keeps the row from being due.
		Date next = new Date(System.currentTimeMillis() / 1000 * 1000 + 600_000);

		// The row was claimed by node1 first; the update raises failNum from 1 to 2, and the new
		// time, ten minutes ahead, stops markRequestNodeId from claiming it again.
		assertTrue(service.updateNextCallTimeAndIncreFailNumByRequestId(id, next));
		Map<String, Object> row = row(id);
		assertEquals(2, row.get("fail_num"));
		assertEquals(true, row.get("mark_task_complete"));
		assertEquals(next.getTime(), ((Timestamp) row.get("next_request_time")).getTime());
		// not due yet
		assertEquals(0, service.markRequestNodeId(APP, "node1", 10));
	}

	@Test
	void closeByIdByHandlerAndCloseWithIncrement() {
		// Both handlerA rows close by handler name (count 2), handlerB closes by id, and handlerC
		// closes by id with failNum going 1 to 2. Closed rows carry request_close = 1.
		String a1 = persist("handlerA");
		persist("handlerA");
		String b = persist("handlerB");
		String c = persist("handlerC");

		assertEquals(2, service.closeRequestByHandlerBeanName("handlerA"));
		assertEquals(0, service.closeRequestByHandlerBeanName("nobody"));
		assertTrue(service.closeRequestByRequestId(b));
		assertFalse(service.closeRequestByRequestId("unknown"));
		assertTrue(service.closeRequestAndIncreFailNumByRequestId(c));
		assertEquals(2, row(c).get("fail_num"));
		assertEquals(1, row(a1).get("request_close"));
		// closed rows are never claimed
		assertEquals(0, service.markRequestNodeId(APP, "node1", 10));
	}

	@Test
	void rowsClaimedByALostNodeOverAnHourAgoAreTakenOver() {
		// Both rows are claimed by lostNode; only old has its mark_time pushed two hours back (2 *
		// 3600_000 ms), so only it passes the over-an-hour rule and moves to node1, while recent
		// keeps mark_node_id lostNode.
		String old = persist("handlerA");
		String recent = persist("handlerA");
		service.markRequestNodeId(APP, "lostNode", 10);
		jdbc.update("UPDATE t_cysato_request_data SET mark_time = ? WHERE request_id = ?",
				new Timestamp(System.currentTimeMillis() - 2 * 3600_000L), old);

		assertEquals(1, service.markLostNodeRequestId(APP, "node1", 10));
		List<RequestDataPO> pulled = service.pullRequest("node1", 10);
		assertEquals(1, pulled.size());
		assertEquals(old, pulled.get(0).getRequestId());
		assertEquals("lostNode", row(recent).get("mark_node_id"));
	}

	@Test
	void missingTableFailsAtConstruction() {
		JdbcTemplate noTable = new JdbcTemplate(new DriverManagerDataSource(
				"jdbc:mariadb://localhost:3306/information_schema", USER, PASSWORD));
		// information_schema has no t_cysato_request_data table, so the constructor's own access
		// to that table fails with Spring's DataAccessException.
		assertThrows(DataAccessException.class, () -> new JdbcHttpPromiseDatabaseService(noTable));
	}
}
