package com.github.cysato.open.http.standard;

/**
 * The implementations HttpClient can send a request with.
 */
public enum HttpImplEnum {
    JDK_URL_CONNECTION("jdk url connection"),
    OKHTTP("okhttp");

    private final String name;

    HttpImplEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
