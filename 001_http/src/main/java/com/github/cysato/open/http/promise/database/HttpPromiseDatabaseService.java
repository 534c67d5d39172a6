package com.github.cysato.open.http.promise.database;

import java.util.Date;
import java.util.List;

/**
 * TargetRequest inserts a row only after a first failed call or for an async send. It deletes the
 * row after a successful retry. On a later failure it either reschedules or closes the row, and
 * both of those increment the stored failNum.
 */
public interface HttpPromiseDatabaseService {

	/**
	 * 持久化数据库
	 * @return 请求标识 ,requestId
	 */
	String persistRequest( RequestDataPO requestDataPO );

	/**
	 * 删除请求
	 * @param requestId requestId
	 */
	void deleteRequest(String requestId);

	/**
	 * 删除lock 标志 and 标记任务nodeId 并加锁 , markTaskComplete = true
	 * @param appName appName
	 * @param nodeId 本节点id
	 * @param batchSize 获取用于执行的任务的个数
	 */
	int markRequestNodeId(String appName, String nodeId, int batchSize );

	/**
	 * 拉取 请求
	 * @param nodeId 本节点id
	 * @param count count
	 */
	List<RequestDataPO> pullRequest(String nodeId , int count);

	/**
	 * 关闭请求
	 * @param requestId requestId
	 * @return true - 成功
	 */
	boolean closeRequestByRequestId(String requestId);

	/**
	 * 关闭请求
	 * @param handlerBeanName handlerBeanName
	 * @return closed req size
	 */
	int closeRequestByHandlerBeanName(String handlerBeanName);

	/**
	 * 关闭请求 , 并增加failNum
	 * @param requestId requestId
	 * @return 成功
	 */
	boolean closeRequestAndIncreFailNumByRequestId(String requestId);

	/**
	 * 更新下次调用时间 and 增加failNum
	 * @param requestId requestId
	 * @param newNextRequestTime newNextRequestTime
	 * @return true - 成功
	 */
	boolean updateNextCallTimeAndIncreFailNumByRequestId(String requestId, Date newNextRequestTime);

	/**
	 * 标记 丢失node 产生的任务id , 将markRequestNodeId = nodeId , markTaskComplete=false
	 *
	 * lock== false
	 * @param appName appName
	 * @param nodeId 本节点id
	 * @return 标记成功的行
	 */
	int markLostNodeRequestId(String appName,String nodeId, int batchSize);
}
