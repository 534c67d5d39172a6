/*
 * Holds up to three string keys; Lombok @Data adds accessors, equals and hashCode over all three.
 */
package com.github.cysato.open.http.promise;

import lombok.Data;

@Data
public class QueryKey {
	private String key1,key2,key3;
	public QueryKey(final String key1,final String key2,final String key3){
		this.key1=key1;this.key2=key2;this.key3=key3;
	}
	public QueryKey(){}
}
