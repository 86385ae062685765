/*
 * Builds a short text summary of a transaction and caches it per transaction. describe checks a
 * weakly keyed cache, falls back to computeDescription, and stores only non-null results, so a
 * transaction with no summary is examined again on every call, and an entry can vanish once its
 * transaction is no longer strongly referenced. The summary can be AMF method names, the JSON
 * request's "method" field, image dimensions, or the SWF size, version and frame rate of the
 * response.
 */
package com.xk72.charles.gui.session;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.amf.rpc.AmfRpcCall;
import com.xk72.charles.gui.lib.ImageInfo;
import com.xk72.charles.gui.transaction.viewers.json.JSONViewerSupport;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JsonMethodParser;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanreren.swf.SwfHeader;

public final class TransactionDescriber {

  private static WeakHashMap<Transaction, Object> cache = new WeakHashMap<Transaction, Object>();

  public static Object describe(final Transaction transaction) {
    // The cache lock is released before computing, so a slow description does not block lookups
    // for other transactions.
    synchronized (cache) {
      if (cache.containsKey(transaction))
        return cache.get(transaction);
    }
    final Object desc = computeDescription(transaction);
    if (desc != null) {
      synchronized (cache) {
        cache.put(transaction, desc);
      }
    }
    return desc;
  }

  private static Object computeDescription(final Transaction transaction) {
    // Holds the transaction's monitor while its headers and bodies are read.
    synchronized (transaction) {
      try {
        Fields headers = transaction.getRequestHeader();
        if (headers != null && transaction.hasRequestBody()) {
          String contentType = com.xk72.charles.lib.ContentTypeUtils.getMimeType(headers, true, transaction.getPath());
          if (contentType != null && (contentType.equals("application/x-amf") || contentType.equals("application/x-amf3-object"))) {
            com.xk72.amf.AMFDecoder decoder = new com.xk72.amf.AMFDecoder();
            AMFRPC.AMFMethodList methods = AMFRPC.getMethodList(transaction, AMFRPC.readMessage(transaction.getDecodedRequestBody(), decoder), null);
            StringBuffer s = new StringBuffer();
            // Method names are joined with ", ", so calls a and b give "a, b".
            for (AmfRpcCall method : methods) {
              if (s.length() > 0)
                s.append(", ");
              s.append(method.getMethodName());
            }
            return s.toString();
          } else if (JSONViewerSupport.isJsonContent(contentType, headers, null)) {
            try {
              // A body without a string "method" member raises JSONException, and the response
              // checks below still run.
              JSONObject json = new JsonMethodParser(com.xk72.charles.lib.ContentTypeUtils.decodeBody(headers, transaction.getDecodedRequestBody()));
              return json.getString("method");
            } catch (JSONException e) {
              // no method name available
            }
          }
        }
        headers = transaction.getResponseHeader();
        if (headers != null && transaction.hasResponseBody()) {
          String contentType = com.xk72.charles.lib.ContentTypeUtils.getMimeType(headers, false, transaction.getPath());
          if (contentType != null && contentType.startsWith("image/")) {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.read(transaction.getDecodedResponseBodyStream());
            // An image that cannot be read as valid falls through to the SWF check.
            if (imageInfo.isValid())
              return imageInfo.getWidth() + "x" + imageInfo.getHeight();
          }
          // Because && binds tighter than ||, the body is sniffed with isSwf whenever the content
          // type is not Flash, including when it is null.
          if ((contentType != null) && contentType.equals("application/x-shockwave-flash") || SwfHeader.isSwf(transaction.getDecodedResponseBodyStream())) {
              SwfHeader swf = new SwfHeader();
              // With integer division, a frame of 6400 by 4800 twips is reported as 320x240, and
              // any fraction of a pixel is dropped.
              swf.read(transaction.getDecodedResponseBodyStream());
              // frame size is stored in twips (1/20 pixel)
              return swf.getFrameSize().getWidth() / 20L + "x" + swf.getFrameSize().getHeight() / 20L + " v" + swf.getVersion() + " " + swf
                .getFrameRate() + "fps";
          }
        }
      } catch (IOException ex) {
        // ignore
      }
    }
    // Reached when neither request nor response yields a summary, or when reading a body throws
    // IOException.
    return null;
  }

}
