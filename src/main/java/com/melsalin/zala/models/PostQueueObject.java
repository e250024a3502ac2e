/*
 * Groups an id, method, params string and endpoint as private fields only.
 */
package com.melsalin.zala.models;

public class PostQueueObject {
    private int id;
    private String method;
    private String params;
    private String endPoint;
}
