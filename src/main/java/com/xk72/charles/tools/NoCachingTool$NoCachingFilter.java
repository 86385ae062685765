package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

public abstract class NoCachingTool$NoCachingFilter extends ProxyAdapter implements CharlesToolFilter {
   private static final String ifNoneMatchHeader = "If-None-Match";
   private static final String ifModifiedSinceHeader = "If-Modified-Since";
   private static final String etagHeader = "ETag";
   private static final String lastModifiedHeader = "Last-Modified";
   private static final String pragmaHeader = "Pragma";
   private static final String expiresHeader = "Expires";
   private static final String noCacheValue = "no-cache";
   private static final String cacheControlHeader = "Cache-Control";
   private final String tag;

   public NoCachingTool$NoCachingFilter(String tag) {
      this.tag = tag;
   }

   @Override
   public void update(Configuration configuration) {
   }

   public abstract boolean isActiveFor(ProxyEvent event);

   @Override
   public void receivedResponseHeader(ProxyEvent e) {
      if(this.isActiveFor(e) && !e.isTunnel()) {
         Fields responseHeader = e.getResponseHeader();
         if(responseHeader != null) {
            // Removing the validators keeps the client from sending them back later in conditional
            // requests.
            responseHeader.removeField("Expires");
            responseHeader.removeField("Last-Modified");
            responseHeader.removeField("ETag");
            // "0" is not a valid date, which HTTP caches treat as already expired.
            responseHeader.addField("Expires", "0");
            // indexOf is a substring test, so a value such as "private, no-cache" is left alone;
            // otherwise a no-cache field is added beside any existing Cache-Control.
            if(responseHeader.getField("Cache-Control") == null || responseHeader.getField("Cache-Control").indexOf("no-cache") == -1) {
               responseHeader.addField("Cache-Control", "no-cache");
            }

            e.addTag(this.tag);
         }
      }

   }

   @Override
   public void receivedRequestHeader(ProxyEvent e) {
      if(this.isActiveFor(e) && !e.isTunnel()) {
         Fields requestHeader = e.getRequestHeader();
         if(requestHeader != null) {
            // Without conditional headers the server has to send a full response rather than 304
            // Not Modified.
            requestHeader.removeField("If-Modified-Since");
            requestHeader.removeField("If-None-Match");
            if(requestHeader.getField("Pragma") == null || requestHeader.getField("Pragma").indexOf("no-cache") == -1) {
               requestHeader.addField("Pragma", "no-cache");
            }

            if(requestHeader.getField("Cache-Control") == null || requestHeader.getField("Cache-Control").indexOf("no-cache") == -1) {
               requestHeader.addField("Cache-Control", "no-cache");
            }

            e.addTag(this.tag);
         }
      }

   }

   @Override
   public int getOrder() {
      return 100;
   }
}
