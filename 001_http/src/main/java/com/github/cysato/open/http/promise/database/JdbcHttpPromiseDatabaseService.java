/*
 * Stores HTTP requests that must be re-sent in a MySQL table, and moves each row through a
 * claim-and-retry cycle that cluster nodes share. persistRequest inserts a row, markRequestNodeId
 * lets a node claim due rows by writing its id and clearing mark_task_complete, and pullRequest
 * reads back the rows that node claimed. Each outcome then deletes the row, closes it, or sets a
 * new next time with mark_task_complete back at 1 so the row can be claimed again.
 * markLostNodeRequestId hands rows whose claim is more than an hour old to another node. The
 * constructor probes the table so that a missing or unreadable table fails at startup.
 */
package com.github.cysato.open.http.promise.database;

import com.github.cysato.open.http.exception.HttpException;
import com.github.cysato.open.http.exception.HttpRuntimeException;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.cysato.util.Assert;
import org.cysato.util.json.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * mysql 实现持久化
 *
 */
public class JdbcHttpPromiseDatabaseService implements HttpPromiseDatabaseService {

    private static final Logger log = LoggerFactory.getLogger(JdbcHttpPromiseDatabaseService.class);

    private JdbcTemplate jdbcTemplate;

    /**
     * Runs check() during construction, so the service cannot be built while the table is
     * unusable.
     */
    public JdbcHttpPromiseDatabaseService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        check();
    }

    /**
     * Reads at most one row only to prove the table exists; the value read is ignored.
     */
    private void check() {
        try {
            String sql = "select request_id from t_cysato_request_data limit 1";
            jdbcTemplate.queryForObject(sql , String.class);
        }catch (Exception e){
            // An empty table makes queryForObject throw EmptyResultDataAccessException, and that
            // still proves the table is there, so it is not an error.
            if (e instanceof EmptyResultDataAccessException){
                // 这种是可以接受的
                return;
            }
            // Any other failure, such as a missing table, logs the DDL from CREATE_TABLE_SQL and
            // rethrows the same exception, which stops construction.
            log.error("please check table [t_cysato_request_data] is exists ? create sql: \n\n" + CREATE_TABLE_SQL + "\n");
            throw e;
        }
    }

    @Override
    public String persistRequest(RequestDataPO requestData) {
        Assert.assertNotBlank(requestData.getHandlerBeanName() , "处理器类名为空");
        Assert.assertNotBlank(requestData.getAppName(), "appName is empty");

        // 默认检查数据大小，大于 1M 不做持久化
        String json = Json.toJSONString(requestData);
        int maxM = 1;
        byte[] bytes = json.getBytes();
        if (bytes.length > maxM * 1024 * 1024){
            String msg = MessageFormat.format("request info is great {0}M , it is does not save to database , class : {1}",
                    maxM, requestData.getHandlerBeanName());
            throw new HttpRuntimeException(msg);
        }

        // mark_node_id and mark_time are not set here, so they take their table defaults. A null
        // next time means the strategy stops at once: the row keeps the default time and is stored
        // closed, so the loop never re-sends it.
        String sql = "INSERT into t_cysato_request_data (request_id , app_name , key1 , key2 , key3, request_info , handler_bean_name , fail_num , mark_task_complete , create_time , update_time , last_request_time , next_request_time , request_close)\n" +
                "values(? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? ,? ,coalesce(? , default(next_request_time)) ,?);";

        jdbcTemplate.update(sql ,new Object[]{
                requestData.getRequestId() , requestData.getAppName(), requestData.getKey1() , requestData.getKey2() , requestData.getKey3() , requestData.getRequestInfo(),
                requestData.getHandlerBeanName() , requestData.getFailNum() , requestData.getMarkTaskComplete() , requestData.getCreateTime() , requestData.getUpdateTime(),
                requestData.getLastRequestTime() , requestData.getNextRequestTime() , requestData.getNextRequestTime() == null
        });

        return requestData.getRequestId();
    }

    @Override
    public void deleteRequest(String requestId) {
        // The request_id index is not unique, so one call can delete several rows; the method
        // throws only when no row matched.
        String sql = "DELETE FROM t_cysato_request_data where request_id = ? ;";

        int update = jdbcTemplate.update(sql, new Object[]{requestId});
        if (update <= 0 ){
            throw new RuntimeException("can not find requestId : " + requestId);
        }
    }

    /**
     * Claims up to batchSize rows that are due, not closed and not claimed by an unfinished task.
     * Setting mark_task_complete = 0 keeps other nodes from claiming the same rows, and mark_time
     * starts the clock that markLostNodeRequestId checks. It returns the number of rows claimed.
     */
    @Override
    public int markRequestNodeId(String appName, String nodeId , int batchSize) {
        String sql ="UPDATE t_cysato_request_data set mark_node_id = ? , mark_task_complete = 0, mark_time = now() , update_time = now() \n" +
                "WHERE app_name = ? and next_request_time < now() and mark_task_complete = 1 and request_close = 0 limit ? ;";

        return jdbcTemplate.update(sql, new Object[]{
               nodeId , appName , batchSize
        });
    }

    /**
     * The cutoff is one hour before the JVM clock, while mark_time comes from the database's
     * now(). At 14:30 the cutoff is 13:30, so a row claimed at 13:00 that is still incomplete
     * moves to nodeId. Rows with a null mark_time never match.
     */
    @Override
    public int markLostNodeRequestId(String appName, String nodeId, int batchSize) {
        String sql ="UPDATE t_cysato_request_data set mark_node_id = ? , mark_time  = now() , update_time = now()\n" +
                "WHERE app_name = ? and mark_time < ? and mark_task_complete = 0 and request_close = 0 LIMIT ? ;";

        Calendar calendar = Calendar.getInstance();
        // mark_task_complete is left at 0, so the rows are reassigned without being released and
        // the new node picks them up through pullRequest.
        calendar.add(Calendar.HOUR_OF_DAY , -1);

        return jdbcTemplate.update(sql, new Object[]{nodeId, appName, calendar.getTime(), batchSize});
    }

    /**
     * Returns only rows claimed by nodeId that are due, unfinished and open, at most size rows.
     * The index hint uses pull_idx from the DDL.
     */
    @Override
    public List<RequestDataPO> pullRequest(String nodeId, int size) {
        String sql = "SELECT id, app_name, request_id , request_info , handler_bean_name , fail_num , last_request_time  from t_cysato_request_data force index(pull_idx) \n" +
                "WHERE mark_node_id = ? and next_request_time < now() and mark_task_complete = 0 and request_close = 0 limit ? ;";

        // BeanPropertyRowMapper maps snake_case columns to the matching properties; fields not in
        // the select list stay unset in the returned objects.
        return this.jdbcTemplate.query(sql, new BeanPropertyRowMapper(RequestDataPO.class), nodeId, size);
    }

    /**
     * Only closes the row; mark_task_complete keeps its value. Returns true if at least one row
     * matched.
     */
    @Override
    public boolean closeRequestByRequestId(String requestId) {
        Assert.assertNotBlank(requestId ,"requestId is empty");

        String sql = "UPDATE t_cysato_request_data set request_close = 1 , update_time = now() where request_id = ? ;";

        int update = jdbcTemplate.update(sql, new Object[]{requestId});
        return update > 0;
    }

    @Override
    public int closeRequestByHandlerBeanName(String handlerBeanName) {
        Assert.assertNotBlank(handlerBeanName ,"handlerBeanName is empty");
        // 150 is the width of the handler_bean_name column, so a longer name could not match any
        // row.
        int maxClassNameLength = 150;
        if (handlerBeanName.length() > maxClassNameLength){
            throw new HttpException("handlerBeanName length > " + maxClassNameLength);
        }

        // No app_name filter, so this closes rows for this handler in every app.
        String sql = "UPDATE t_cysato_request_data set request_close = 1, update_time = now() where handler_bean_name = ? ;";

        return jdbcTemplate.update(sql, new Object[]{handlerBeanName});
    }

    @Override
    public boolean closeRequestAndIncreFailNumByRequestId(String requestId) {
        Assert.assertNotBlank(requestId ,"requestId is empty");

        // Final failure: the row is closed, released and its failure count raised in a single
        // statement.
        String sql = "UPDATE t_cysato_request_data set request_close = 1 ,mark_task_complete = 1, fail_num = fail_num + 1, update_time = now() where request_id = ? ;";

        int update = jdbcTemplate.update(sql, new Object[]{requestId});
        return update > 0;
    }

    /**
     * Reschedules after a failure. Setting mark_task_complete = 1 releases the claim, so
     * markRequestNodeId can claim the row again once nextCallTime has passed. mark_node_id keeps
     * the old node until that new claim.
     */
    @Override
    public boolean updateNextCallTimeAndIncreFailNumByRequestId(String requestId, Date nextCallTime) {
        Assert.assertNotBlank(requestId, "requestId is empty");
        Assert.assertNotNull(nextCallTime , "next call time is null");

        String sql = "UPDATE t_cysato_request_data  set fail_num= fail_num + 1, mark_task_complete = 1 , next_request_time = ? , update_time = now() WHERE request_id = ? ;";

        int update = jdbcTemplate.update(sql, new Object[]{nextCallTime, requestId});
        return update > 0;
    }

    /**
     * The default next_request_time is the value persistRequest uses when no next time is given.
     * The pull_idx and mark_idx indexes cover the WHERE columns of pullRequest and
     * markRequestNodeId. mark_node_id holds at most 15 characters.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE `t_cysato_request_data` (\n" +
            "  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
            "  `app_name` varchar(30) NOT NULL COMMENT 'java应用的名称',\n" +
            "  `request_id` varchar(50) NOT NULL COMMENT '请求的ID，唯一标识',\n" +
            "  `key1` varchar(100) NOT NULL DEFAULT '' COMMENT '查询的key，比如可以存一个订单号',\n" +
            "  `key2` varchar(100) NOT NULL DEFAULT '' COMMENT '查询的key，比如可以存一个订单号',\n" +
            "  `key3` varchar(100) NOT NULL DEFAULT '' COMMENT '查询的key，比如可以存一个订单号',\n" +
            "  `request_info` text NOT NULL COMMENT '请求信息，包装了一个http请求的信息，如请求头，请求体',\n" +
            "  `handler_bean_name` varchar(150) NOT NULL COMMENT '该请求处理器的名字，是一个具体的 java 类名',\n" +
            "  `fail_num` int NOT NULL DEFAULT '0' COMMENT '失败次数，每次请求失败，这里会加1',\n" +
            "  `last_request_time` datetime NOT NULL COMMENT '记录最后一次请求的时间',\n" +
            "  `mark_node_id` varchar(15) NOT NULL DEFAULT '' COMMENT '标记的节点ID，节点是应用集群的节点，每一个节点会随机生成一个ID',\n" +
            "  `mark_time` datetime DEFAULT NULL COMMENT '被应用节点标记的时间',\n" +
            "  `mark_task_complete` tinyint(1) NOT NULL DEFAULT '0' COMMENT '标记节点的任务是否完成',\n" +
            "  `next_request_time` datetime NOT NULL DEFAULT '1971-01-01 00:00:00' COMMENT '下一次请求的时间，代表着什么时候会被框架触发重新请求',\n" +
            "  `request_close` tinyint NOT NULL DEFAULT '0' COMMENT '该请求是否关闭，当连续请求失败的次数达到上限时，程序会把它标记为关闭，但是因为没有推送成功，所以记录会保留',\n" +
            "  `create_time` datetime NOT NULL,\n" +
            "  `update_time` datetime NOT NULL,\n" +
            "  PRIMARY KEY (`id`),\n" +
            "  KEY `key1_idx` (`key1`) ,\n" +
            "  KEY `key2_idx` (`key2`) ,\n" +
            "  KEY `key3_idx` (`key3`) ,\n" +
            "  KEY `request_id_idx` (`request_id`) ,\n" +
            "  KEY `mark_time_idx` (`mark_time`) ,\n" +
            "  KEY `pull_idx` (`next_request_time`,`mark_node_id`,`request_close`,`mark_task_complete`),\n" +
            "  KEY `mark_idx` (`next_request_time`,`app_name`,`mark_task_complete`,`request_close`)\n" +
            ");";
}
