/*
 * Maps a failure count to the time of the next push attempt.
 */
package com.github.cysato.open.http.promise;

import java.util.Date;

public interface RePushStrategy {
	Date getNextCallTime(int failNum);
}
