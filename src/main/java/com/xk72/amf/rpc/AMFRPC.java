package com.xk72.amf.rpc;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFDecoder;
import com.xk72.amf.AMFObject;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AmfBody;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.AmfResultList;
import com.xk72.amf.NotAMFException;
import com.xk72.amf.externalizable.AcknowledgeDSMessage;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the remote calls in AMF messages: plain AMF0 calls, whose body target names the method, and
 * Flex remoting calls, whose body holds a RemotingMessage naming destination and operation.
 */
public final class AMFRPC {
    
    /**
     * Class name of a Flex remoting call. The call's name is then built from its destination and
     * operation.
     */
    private static final String REMOTING_MESSAGE = "flex.messaging.messages.RemotingMessage";
    private static final String ACKNOWLEDGE_MESSAGE = "flex.messaging.messages.AcknowledgeMessage";
    
    /**
     * The calls of one request, in body order.
     */
    public static final class AMFMethodList extends ArrayList<AmfRpcCall> {
    }
    
    /**
     * Only static helpers, so no instances.
     */
    private AMFRPC() {
    }
    
    /**
     * Anything the decoder returns other than a whole AMF message, such as a lone value, is
     * rejected with NotAMFException.
     */
    public static AmfMessage readMessage(final byte[] data, final AMFDecoder decoder) throws IOException {
        final Object decoded = decoder.decode(data);
        if (decoded instanceof AmfMessage) {
            return (AmfMessage) decoded;
        }
        throw new NotAMFException("The data is not an AMF message");
    }
    
    /**
     * Lists the calls in request, each with its result from response when one is given. A result
     * is the data of the response body sent to the call's response URI (as ".../onResult" or
     * ".../onStatus"); several such bodies give an AmfResultList.
     */
    public static AMFMethodList getMethodList(final Transaction transaction, final AmfMessage request, final AmfMessage response) {
        final AMFMethodList methods = new AMFMethodList();
        for (final AmfBody body : request.getBodies()) {
            final AmfRpcCall call = createCall(body);
            // Without a response, every call keeps a null result.
            if (response != null) {
                call.setResult(findResult(body.getResponse(), response));
            }
            methods.add(call);
        }
        return methods;
    }
    
    private static AmfRpcCall createCall(final AmfBody body) {
        final Object data = body.getData();
        // Only a one-element array holding a typed object can be a Flex message. Every other body,
        // including a longer array, is read as a plain AMF0 call named by its target.
        if (data instanceof AMFArray && ((AMFArray) data).size() == 1 && ((AMFArray) data).get(0) instanceof AMFTypedObject) {
            final AMFTypedObject message = (AMFTypedObject) ((AMFArray) data).get(0);
            final String className = message.getClassDefinition().getClassName();
            if (REMOTING_MESSAGE.equals(className)) {
                // For example, destination "users" and operation "find" give "users.find". An
                // absent field shows as "null" in the name.
                return new AmfRpcCall(message.get("destination") + "." + message.get("operation"), message.get("body"));
            } else if (className.startsWith("flex.messaging.messages.") || className.startsWith("DS")) {
                // other Flex messages (commands, pings, subscriptions) are named by their class
                return new AmfRpcCall(className, message.get("body"));
            }
        }
        return new AmfRpcCall(body.getTarget(), data);
    }
    
    private static Object findResult(final String responseUri, final AmfMessage response) {
        final AmfResultList results = new AmfResultList();
        for (final AmfBody body : response.getBodies()) {
            // The "/" keeps a response URI "/1" from taking the bodies of "/10/onResult".
            if (body.getTarget().startsWith(responseUri + "/")) {
                results.add(unwrapAcknowledge(body.getData()));
            }
        }
        if (results.isEmpty()) {
            return null;
        }
        // No body gives null and one gives its value alone. Only two or more give the list.
        return results.size() == 1 ? results.get(0) : results;
    }
    
    /**
     * A Flex acknowledgement stands for its body, the value the call returned.
     */
    private static Object unwrapAcknowledge(final Object data) {
        if (data instanceof AcknowledgeDSMessage) {
            return ((AMFObject) data).get("body");
        }
        // The same acknowledgement may arrive as a plain typed object rather than the
        // externalizable class.
        if (data instanceof AMFTypedObject && ACKNOWLEDGE_MESSAGE.equals(((AMFTypedObject) data).getClassDefinition().getClassName())) {
            return ((AMFObject) data).get("body");
        }
        return data;
    }
}
