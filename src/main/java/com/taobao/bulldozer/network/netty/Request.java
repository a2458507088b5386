/*
 * Value object pairing a protobuf message with a UUID and a long timestamp; all three are set in
 * the constructor and only read afterwards through the getters.
 */
package com.taobao.bulldozer.network.netty;

import com.google.protobuf.Message;

import java.util.UUID;

public class Request {

    private UUID    id;
    private Message message;
    private long    timestamp;

    public Request(UUID id, Message message, long timestamp) {
        super();
        this.id = id;
        this.message = message;
        this.timestamp = timestamp;
    }

    public UUID getId() {
        return id;
    }

    public Message getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
