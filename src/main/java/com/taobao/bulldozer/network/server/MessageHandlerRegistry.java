/*
 * Maps each protobuf request type's full descriptor name to an entry holding the request
 * prototype, the response prototype and the handler object. NettyBaseNetworkServer fills it
 * through registerHandler and passes the same instance to its message executor.
 */
package com.taobao.bulldozer.network.server;

import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.Map;

public class MessageHandlerRegistry {

    /**
     * Keyed by full message type name, so registering the same request type again replaces the
     * earlier entry.
     */
    private Map<String, MessageEntity> handlerMap = new HashMap<String, MessageEntity>();

    public void registerHandler(Message requestMessage, Message responseMessage, Object handler) {
        // A null request or handler is rejected with NullPointerException; a null response message
        // is allowed and stored as null.
        if (requestMessage == null || handler == null) {
            throw new NullPointerException();
        }
        Message response = (responseMessage == null) ? null : responseMessage.getDefaultInstanceForType();
        handlerMap.put(requestMessage.getDescriptorForType().getFullName(), new MessageEntity(requestMessage,
                                                                                             responseMessage, handler));
    }

    /**
     * Inner (non-static) class, so each entry keeps a reference to its enclosing registry.
     */
    class MessageEntity {

        public MessageEntity(Message requestMessage, Message responseMessage, Object handler) {
            this.requestMessage = requestMessage;
            this.responseMessage = responseMessage;
            this.handler = handler;
        }

        /**
         * @return the requestMessage
         */
        public Message getRequestMessage() {
            return requestMessage;
        }

        /**
         * @return the responseMessage
         */
        public Message getResponseMessage() {
            return responseMessage;
        }

        /**
         * @return the handler
         */
        public Object getHandler() {
            return handler;
        }

        private Message requestMessage;
        private Message responseMessage;
        private Object  handler;

    }

}
