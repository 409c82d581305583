/*
 * Immutable type and name pair, used as the metadata field of RegisterRequest.
 */
package com.samsung.connectime.app.bean.rest.request;

public class Metadata {
    final String type;
    final String name;

    public Metadata(String type, String name){
        this.type = type;
        this.name = name;
    }
}
