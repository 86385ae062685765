package com.xk72.charles.validator;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

/**
 * Keeps the response bodies of ValidationTask's requests: once a buffered response has been read in
 * full, its bytes are put into the event attribute RESPONSE_BODY_ATTRIBUTE, where ValidationTask
 * reads them after the request returns.
 */
class ResponseCompletionHandler extends ProxyAdapter {

    @Override
    public void receivedResponse(ProxyEvent event) {
        // Requests that were not asked to buffer their body have nothing to keep.
        if (!event.isBufferResponseBody()) {
            return;
        }
        byte[] buffer = event.getReceivingBuffer();
        byte[] body;
        if (buffer == null) {
            body = new byte[0];
        } else {
            body = new byte[event.getReceivingBufferLength()];
            System.arraycopy(buffer, 0, body, 0, body.length);
        }
        event.setAttribute(ValidationTask.RESPONSE_BODY_ATTRIBUTE, body);
    }
}
