/*
 * Node filter that accepts a node when the regex finds a match anywhere in the node's toString
 * text, ignoring case.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;

import java.util.regex.Pattern;

final class RegexNodeFilter implements NodeFilter {
   private final Pattern pattern;
   private String regex;
   private AbstractSessionFrame frame;

   RegexNodeFilter(AbstractSessionFrame frame, String regex) {
      this.regex = regex;
      // Compiling here means an invalid expression throws PatternSyntaxException when the filter
      // is built, not when accepts is called.
      this.pattern = Pattern.compile(this.regex, Pattern.CASE_INSENSITIVE);
   }

   @Override
   public final boolean accepts(ModelNode node) {
      return this.pattern.matcher(node.toString()).find();
   }
}
