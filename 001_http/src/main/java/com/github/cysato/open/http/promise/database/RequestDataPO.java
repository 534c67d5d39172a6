/*
 * Lombok @Data bean for one stored request row: its app name, id and three keys, the payload, the
 * handler bean name, retry count and times, which node claimed it and when, and a close flag.
 */
package com.github.cysato.open.http.promise.database;

import java.util.Date;

import lombok.Data;

@Data
public class RequestDataPO {

	private Long id;

	private String appName;

	private String requestId;

	private String key1;

	private String key2;

	private String key3;

	private String requestInfo;

	private String handlerBeanName;

	private Integer failNum;

	private Date lastRequestTime;

	private String markNodeId;

	private Date markTime;

	private Boolean markTaskComplete;

	private Date nextRequestTime;

	private Boolean requestClose;

	private Date createTime;

	private Date updateTime;
}
