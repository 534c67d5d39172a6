/*
 * Works out when a failed push should be tried again. The failure count picks a delay in minutes
 * from an interval table, and that delay is added to the current time. Counts above maxRetry
 * return null. The table is checked once, in the constructor.
 */
package com.github.cysato.open.http.promise;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cysato.util.Assert;

public class DefaultRePushStrategy implements RePushStrategy {
	/**
	 * The key is the failure count and the value is the delay in minutes; counts above 8 reuse the
	 * entry for key 8.
	 */
	private final static Map<Integer,Integer> DEFAULT_INTERVAL_TABLE = new HashMap<>();
	private int maxRetry;
	private Map<Integer,Integer> intervalTable;
	static {
		DEFAULT_INTERVAL_TABLE.put(1,1);
		DEFAULT_INTERVAL_TABLE.put(2,1);
		DEFAULT_INTERVAL_TABLE.put(3,2);
		DEFAULT_INTERVAL_TABLE.put(4,5);
		DEFAULT_INTERVAL_TABLE.put(5,10);
		DEFAULT_INTERVAL_TABLE.put(6,30);
		DEFAULT_INTERVAL_TABLE.put(7,60);
		DEFAULT_INTERVAL_TABLE.put(8,120);
	}
	public DefaultRePushStrategy(){
		// Allows sixteen retries by default, so failures 9 to 16 all wait the last delay in the
		// table.
		this(16, DEFAULT_INTERVAL_TABLE);
	}
	public DefaultRePushStrategy(int maxRetry){
		this(maxRetry,DEFAULT_INTERVAL_TABLE);
	}
	public DefaultRePushStrategy(int maxRetry, Map<Integer,Integer> intervalTable){
		this.maxRetry = maxRetry;
		this.intervalTable = intervalTable;
		checkIntervalTable();
	}

	@Override
	public Date getNextCallTime(int failNum) {
		if(failNum<1){
			throw new IllegalArgumentException("failNum must > 0");
		}
		if(failNum>maxRetry){
			return null;
		}
		int intervalTableKey = failNum;
		// Clamps to the last key; with the default table, failNum 12 becomes key 8, which gives a
		// time 120 minutes from now.
		if(intervalTableKey>intervalTable.size()){
			intervalTableKey = intervalTable.size();
		}
		Integer intervalMinute = intervalTable.get(intervalTableKey);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE,intervalMinute);
		return calendar.getTime();
	}

	private void checkIntervalTable(){
		Assert.assertNotNull(intervalTable,"Interval table is null");
		// Keys must run exactly from 1 to size and every value must be positive, so the clamped
		// lookup above never gets null.
		for(int i=0;i<intervalTable.size();i++){
			Integer val = intervalTable.get(i+1);
			if(val==null)throw new IllegalArgumentException("Interval table is not valid , map key must consecutive and the max key = map.size() and start with 1, \n map 中的 key为数字，且里面的数字必须是连续的，不能是跳跃的，比如key需要从1开始，接下来是2，一直到最后一位，并且最后一位的key，就等于 map 的大小");
			if(val<1)throw new IllegalArgumentException("Interval table value must > 0");
		}
	}
}
