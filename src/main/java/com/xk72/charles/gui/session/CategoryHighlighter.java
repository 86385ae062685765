/*
 * Colours Transaction and Path nodes by matching them against a snapshot of category rules and
 * storing the winning category's colour as a node property. Model add and change events feed
 * updateHighlight, which builds a Location from the node's protocol, host and port and calls
 * applyHighlight. applyHighlight asks CategoryMatcher for a category, filtering candidates by
 * their header, method, status and tag conditions. setConfiguration replaces the snapshot and then
 * tells every registered HighlightRefreshListener to refresh. The listener list is copy-on-write,
 * so iteration in setConfiguration never sees a list being changed.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.config.CategoryConfiguration$ConditionType;
import com.xk72.charles.gui.transaction.viewers.protobuf.DecodedMessage;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;
import com.xk72.util.CollectionUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class CategoryHighlighter implements ModelDescendantListener {
   /**
    * Node property under which the highlight colour is stored; a null value means no category
    * matched.
    */
   private static String colorPropertyKey = "HighlightManager.Color";
   /**
    * Replaced as a whole on every add or remove and never changed in place, so a reader holding
    * the old list keeps a stable view.
    */
   private volatile List<HighlightRefreshListener> listeners;
   /**
    * Null until setConfiguration runs; updateHighlight reads it for Transaction and Path nodes, so
    * a configuration must be set before those events arrive.
    */
   private volatile CategoryConfiguration currentConfiguration;

   public CategoryHighlighter() {
      this.listeners = Collections.emptyList();
   }

   public final void setConfiguration(CategoryConfiguration configuration) {
      CategoryConfiguration copy;
      (copy = new CategoryConfiguration()).setCategories(CollectionUtil.copyList(configuration.getCategories()));
      this.currentConfiguration = copy;
      // Listeners are told only after the new snapshot is stored, so a refresh that re-runs
      // updateHighlight sees the new rules.
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         HighlightRefreshListener listener;
         (listener = (HighlightRefreshListener)iterator.next()).refresh();
      }

   }

   public final void addListener(HighlightRefreshListener listener) {
      // Builds a larger copy with the new listener last; adding the same listener twice registers
      // it twice and it refreshes twice.
      synchronized(this.listeners) {
         List updated;
         (updated = new ArrayList(this.listeners.size() + 1)).addAll(this.listeners);
         updated.add(listener);
         this.listeners = updated;
      }
   }

   public final void removeListener(HighlightRefreshListener listener) {
      synchronized(this.listeners) {
         // Removing an absent listener leaves the list alone; for a duplicate, ArrayList.remove
         // drops only the first occurrence.
         if(this.listeners.contains(listener)) {
            ArrayList updated;
            (updated = new ArrayList(this.listeners)).remove(listener);
            this.listeners = updated;
         }

      }
   }

   /**
    * Removal leaves the node's colour property as it is.
    */
   @Override
   public final void modelDescendantRemoved(ModelEvent event) {
   }

   @Override
   public final void modelDescendantAdded(ModelEvent event) {
      // For an add, the node to colour is the event's subject.
      this.updateHighlight(event.getSubject());
   }

   @Override
   public final void modelDescendantChanged(ModelEvent event) {
      // For a change, the node to colour is the event's source.
      this.updateHighlight((ModelNode)event.getSource());
   }

   public final void updateHighlight(ModelNode node) {
      // The volatile field is read once, so one update uses one snapshot even if setConfiguration
      // runs at the same time.
      CategoryConfiguration configuration = this.currentConfiguration;
      if(node instanceof Transaction) {
         Transaction transaction;
         String protocol = (transaction = (Transaction)node).getProtocol();
         String hostName = transaction.getHost();
         int port = transaction.getActualPort();
         // Only scheme, host and port reach the matcher; the two null arguments leave the rest of
         // the location empty.
         Location location = new Location(protocol, hostName, port, null, null);
         this.applyHighlight(node, configuration, location);
      } else if(node instanceof Path) {
         Host host = ((Path)node).getHost();
         String protocol = host.getProtocol();
         String hostName = host.getHostName();
         int port = host.getActualPort();
         Location location = new Location(protocol, hostName, port, null, null);
         this.applyHighlight(node, configuration, location);
      }

   }

   /**
    * Finds the category for the location and writes its colour to the node, or null when there is
    * no match.
    */
   private void applyHighlight(ModelNode node, CategoryConfiguration configuration, Location location) {
      // The lambda is the extra test each candidate category must pass, and it succeeds only if
      // every one of its conditions holds; findMatch returns null when none passes.
      CategoryConfiguration$Category category = CategoryMatcher.findMatch(location, configuration.getCategories(), true, (candidate) -> {
         Iterator conditions = candidate.getConditions().iterator();

         // every condition of the category has to match the transaction
         while(conditions.hasNext()) {
            CategoryConfiguration$CategoryCondition condition = (CategoryConfiguration$CategoryCondition)conditions.next();

            // Conditions can only be checked against a Transaction.
            if(node instanceof Transaction) {
               try {
                  // A TAG condition holds when any tag matches, XOR'd with negate. For example,
                  // value "api" with tags ["api","v2"] and negate false gives true, so the loop
                  // continues.
                  if(condition.getType() == CategoryConfiguration$ConditionType.TAG) {
                     boolean negate = condition.isNegate();
                     String value = condition.getValue();
                     Collection tags = ((Transaction)node).getTags();
                     boolean caseSensitive = condition.isCaseSensitive();
                     boolean matchWholeValue = condition.isMatchWholeValue();
                     boolean regex = condition.isRegex();

                     boolean tagMatched = false;
                     // Null tags count as no tag matching, so a negated TAG condition passes on
                     // such a transaction.
                     if(tags != null) {
                        Iterator tagIterator = tags.iterator();
                        while(tagIterator.hasNext()) {
                           String tag = (String)tagIterator.next();
                           if(DecodedMessage.matches(value, tag, caseSensitive, matchWholeValue, regex)) {
                              tagMatched = true;
                              break;
                           }
                        }
                     }

                     if(negate ^ tagMatched) {
                        continue;
                     }

                     return false;
                  }

                  // Every non-TAG type gets its actual value from the switch below and is tested
                  // the same way.
                  boolean negate = condition.isNegate();
                  String value = condition.getValue();
                  String actual;
                  switch(condition.getType()) {
                  case REQUEST_HEADER:
                     if(((Transaction)node).getRequestHeader() == null) {
                        actual = null;
                     } else {
                        actual = ((Transaction)node).getRequestHeader().get(condition.getName());
                     }
                     break;
                  case RESPONSE_HEADER:
                     if(((Transaction)node).getResponseHeader() == null) {
                        actual = null;
                     } else {
                        actual = ((Transaction)node).getResponseHeader().get(condition.getName());
                     }
                     break;
                  case REQUEST_METHOD:
                     actual = ((Transaction)node).getMethod();
                     break;
                  case RESPONSE_CODE:
                     // The status is compared as text, for example 404 becomes "404", so the
                     // condition value must be written the same way.
                     actual = String.valueOf(((Transaction)node).getResponseStatus());
                     break;
                  // Other condition types give null as the actual value for the match test.
                  default:
                     actual = null;
                  }

                  // negate flips the match: with negate true, a method condition of "GET" passes
                  // for a POST request.
                  if(negate ^ DecodedMessage.matches(value, actual, condition.isCaseSensitive(), condition.isMatchWholeValue(), condition.isRegex())) {
                     continue;
                  }

                  return false;
               } catch (NullPointerException e) {
                  return false;
               }
            }

            // Reached when the node is a Path. Any condition rejects it, so a Path matches only
            // categories with no conditions.
            return false;
         }

         // All conditions passed, or there were none.
         return true;
      });
      Color currentColor = (Color)node.getProperty(colorPropertyKey);
      Color newColor = category == null?null:category.getColor();
      // The property is written only when the colour really changes, so re-evaluating an unchanged
      // node doesn't put the property again.
      if(!Objects.equals(currentColor, newColor)) {
         node.putProperty(colorPropertyKey, newColor, true);
      }

   }

   /**
    * Gives the same actual value as the switch inside applyHighlight for each condition type, and
    * null for any other type.
    */
   private static String conditionValue(CategoryConfiguration$CategoryCondition condition, Transaction transaction) {
      switch (condition.getType()) {
         case REQUEST_HEADER:
            return (transaction.getRequestHeader() == null) ? null : transaction.getRequestHeader().get(condition.getName());
         case RESPONSE_HEADER:
            return (transaction.getResponseHeader() == null) ? null : transaction.getResponseHeader().get(condition.getName());
         case REQUEST_METHOD:
            return transaction.getMethod();
         case RESPONSE_CODE:
            return String.valueOf(transaction.getResponseStatus());
      }
      return null;
   }
}
