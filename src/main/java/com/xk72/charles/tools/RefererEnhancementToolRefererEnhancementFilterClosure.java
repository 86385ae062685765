/*
 * Insertion-ordered map from string keys to URLs, capped at 1024 entries by dropping the eldest
 * after a put brings the size to 1025.
 */
package com.xk72.charles.tools;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

class RefererEnhancementToolRefererEnhancementFilterClosure extends LinkedHashMap<String, URL> {
   private static final int MAX_ENTRIES = 1024;
   final RefererEnhancementFilter outer;

   RefererEnhancementToolRefererEnhancementFilterClosure(RefererEnhancementFilter outer) {
      this.outer = outer;
   }

   @Override
   protected boolean removeEldestEntry(Map.Entry<String, URL> eldest) {
      // With the default insertion order, the oldest inserted key is evicted, not the least
      // recently read.
      if(this.size() > 1024) {
         return true;
      } else {
         return false;
      }
   }
}
