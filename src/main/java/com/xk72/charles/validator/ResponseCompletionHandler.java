package com.xk72.charles.validator;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.util.Arrays;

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
        byte[] body = buffer == null ? new byte[0] : Arrays.copyOf(buffer, event.getReceivingBufferLength());
        event.setAttribute(ValidationTask.RESPONSE_BODY_ATTRIBUTE, body);
    }
}
