/*
 * The four HTTP request methods this package models.
 */
package com.github.cysato.open.http.standard;

public enum RequestMethod {
    GET,
    POST,
    DELETE,
    PUT;
}
