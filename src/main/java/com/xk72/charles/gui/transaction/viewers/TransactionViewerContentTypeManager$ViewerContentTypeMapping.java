/*
 * Holds one rule of the viewer mapping tool: a location to match, the viewer configs for the
 * request and response, and an enabled switch. It is a mutable bean with a no-argument constructor
 * and setters. The form panel reads it through setValue and fills it in through save, and a list
 * of these makes up the stored configuration. clone is shallow, and equals and hashCode cover all
 * four fields.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.xk72.util.ObjectStoreMarker;
import com.xk72.util.ConfigClassMarker;

@ConfigClassMarker
@ObjectStoreMarker
@XStreamAlias("viewerMapping")
public class TransactionViewerContentTypeManager$ViewerContentTypeMapping implements EnableableItem, ClientSSLCertificateEntry, Cloneable {

    private Location location;
    /**
     * Every new mapping starts enabled, whichever constructor made it.
     */
    private boolean enabled = true;
    /**
     * Either type may be null until set, and equals and hashCode allow for that.
     */
    private TransactionViewerContentTypeManager.ViewerContentTypeConfig requestType;
    private TransactionViewerContentTypeManager.ViewerContentTypeConfig responseType;

    /**
     * Leaves the location and both types null; useLocation sets the location straight afterwards.
     */
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping() {
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping(Location location, TransactionViewerContentTypeManager.ViewerContentTypeConfig requestType, TransactionViewerContentTypeManager.ViewerContentTypeConfig responseType) {
      this.location = location;
      this.requestType = requestType;
      this.responseType = responseType;
    }

    /**
     * Shallow copy: the clone shares its Location and ViewerContentTypeConfig objects with the
     * source, so a change made to one of those through either copy shows in both.
     */
    @Override
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping clone() {
      try {
        return (TransactionViewerContentTypeManager$ViewerContentTypeMapping) super.clone();
      } catch (CloneNotSupportedException e) {
        // Reached only if Object.clone throws, which it does not for a Cloneable class; null is
        // what the caller would see then.
        return null;
      }
    }

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    @Override
    public Location getLocation() {
      return location;
    }

    public void setLocation(Location location) {
      this.location = location;
    }

    public TransactionViewerContentTypeManager.ViewerContentTypeConfig getRequestType() {
      return requestType;
    }

    public void setRequestType(TransactionViewerContentTypeManager.ViewerContentTypeConfig requestType) {
      this.requestType = requestType;
    }

    public TransactionViewerContentTypeManager.ViewerContentTypeConfig getResponseType() {
      return responseType;
    }

    public void setResponseType(TransactionViewerContentTypeManager.ViewerContentTypeConfig responseType) {
      this.responseType = responseType;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
      result = prime * result + (enabled ? 1231 : 1237);
      result = prime * result + ((location == null) ? 0 : location.hashCode());
      result = prime * result + ((requestType == null) ? 0 : requestType.hashCode());
      result = prime * result + ((responseType == null) ? 0 : responseType.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // The check uses instanceof rather than getClass, so an instance of a subclass can compare
      // equal.
      if (obj instanceof TransactionViewerContentTypeManager$ViewerContentTypeMapping) {
        TransactionViewerContentTypeManager$ViewerContentTypeMapping other = (TransactionViewerContentTypeManager$ViewerContentTypeMapping) obj;
        if (enabled != other.enabled)
          return false;
        if (location == null) {
          if (other.location != null)
            return false;
        } else if (!location.equals(other.location))
          return false;
        // Both types are compared by identity, which matches the identity-based hashCode of
        // ViewerContentTypeConfig. A clone therefore equals its source, because the two share the
        // same config objects.
        if (requestType != other.requestType)
          return false;
        if (responseType != other.responseType)
          return false;
        return true;
      } else {
        return false;
      }
    }
}
