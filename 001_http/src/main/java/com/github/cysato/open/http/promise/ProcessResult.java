package com.github.cysato.open.http.promise;

/**
 * 第三方处理情况
 */
public enum ProcessResult {

    //成功
    SUCCESS,

    //失败
    FAIL,

    //未知：无法直接判断请求是否成功
    UNKNOWN;

}
