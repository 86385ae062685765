package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.ObjectStoreMarker;
import com.xk72.util.ConfigClassMarker;

/**
 * equals and hashCode are not overridden, so configs with equal fields are still different values
 * when mappings are compared.
 */
@ConfigClassMarker
@ObjectStoreMarker
public class TransactionViewerContentTypeManager$ViewerContentTypeConfig implements Cloneable {

    private TransactionViewer$ViewerContentType type;
    private String protobufMessageType;
    /**
     * A Boolean, so null is a third state besides true and false.
     */
    private Boolean protobufDelimited;
    /**
     * A primitive, so it defaults to false and is never null.
     */
    private boolean json = false;

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig() {
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig(TransactionViewer$ViewerContentType type, String protobufMessageType, boolean json, Boolean protobufDelimited) {
      this.type = type;
      this.protobufMessageType = protobufMessageType;
      this.json = json;
      this.protobufDelimited = protobufDelimited;
    }

    public TransactionViewer$ViewerContentType getType() {
      return type;
    }

    public void setType(TransactionViewer$ViewerContentType type) {
      this.type = type;
    }

    public String getProtobufMessageType() {
      return protobufMessageType;
    }

    public void setProtobufMessageType(String protobufMessageType) {
      this.protobufMessageType = protobufMessageType;
    }

    /**
     * May return null. Unboxing it into a boolean throws NullPointerException.
     */
    public Boolean isProtobufDelimited() {
      return protobufDelimited;
    }

    public void setProtobufDelimited(Boolean protobufDelimited) {
      this.protobufDelimited = protobufDelimited;
    }

    public boolean isJson() {
      return json;
    }

    public void setJson(boolean json) {
      this.json = json;
    }
}
