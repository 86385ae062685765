package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.LayoutManager;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Static helpers derive durations and throughput from a transaction's timestamps. An instance
 * builds one labelled content type row for a form.
 */
public class TransactionTimings {
  private String label;
  JComboBox<TransactionViewer.ViewerContentType> typeCombo;
  ProtobufOptionsPanel protobufOptions;

  public TransactionTimings(String label) {
    protobufOptions = new ProtobufOptionsPanel();
    this.label = label;

    // first entry is an empty choice
    TransactionViewer.ViewerContentType[] types = new TransactionViewer.ViewerContentType[TransactionViewer.ViewerContentType.values().length + 1];
    types[0] = null;
    // Fills slots 1 onward with every enum value; types.length - 1 equals values().length.
    System.arraycopy(TransactionViewer.ViewerContentType.values(), 0, types, 1, types.length - 1);
    typeCombo = new JComboBox<TransactionViewer.ViewerContentType>(types);

    protobufOptions.setEditorVisible(false);
    typeCombo.addItemListener(new ProtobufOptionsListener(this)
    );
  }

  private ProtobufOptionsPanel getProtobufOptions() {
    return protobufOptions;
  }

  public final void addTo(JPanel panel, String constraints) {
    panel.add(new JLabel(label + ":"), constraints);
    panel.add(typeCombo);
    protobufOptions.addToPanel(panel);
  }

  public final void setConfig(TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
    typeCombo.setSelectedItem(config == null ? null : config.getType());
    // A null config clears the row: empty message type, Unknown delimiting and JSON off.
    protobufOptions.setMessageType(config == null ? "" : config.getProtobufMessageType());
    protobufOptions.setDelimited(config == null ? null : config.isProtobufDelimited());
    protobufOptions.setJsonSelected(config == null ? false : config.isJson());
  }

  public final TransactionViewerContentTypeManager.ViewerContentTypeConfig getConfig() {
    TransactionViewer.ViewerContentType type = (TransactionViewer.ViewerContentType) typeCombo.getSelectedItem();
    // The empty first combo entry means no content type, so no config is produced.
    if (type == null) {
      return null;
    }
    return new TransactionViewerContentTypeManager.ViewerContentTypeConfig(type, protobufOptions.getMessageType(),
      protobufOptions.isJsonSelected(), protobufOptions.getDelimited());
  }

  public static LayoutManager createLayout() {
    return FormUtils.createLabelFormLayout("hidemode 3");
  }

  public TransactionTimings() {
  }

  /**
   * Total time excludes setup. Start 1000, end 1600 and setup 100 give 500 ms.
   */
  public static Long getTotalTime(Transaction transaction, Long defaultVal) {
    Date endTime = getEffectiveEndTime(transaction);
    if (transaction.getStartTime() != null && endTime != null) {
      return endTime.getTime() - transaction.getStartTime().getTime() - getSetupDuration(transaction, 0L);
    }
    return defaultVal;
  }

  public static Long getResponseTime(Transaction transaction, Long defaultVal) {
    if (transaction.getResponseBeginTime() != null) {
      if (transaction.getRequestCompleteTime() != null) {
        return transaction.getResponseBeginTime().getTime() - transaction.getRequestCompleteTime().getTime();
      } else if (transaction.getStartTime() != null) {
        // With no request complete time, the wait is measured from the start minus setup.
        return transaction.getResponseBeginTime().getTime() - transaction.getStartTime().getTime() - getSetupDuration(transaction, 0L);
      }
    }
    return defaultVal;
  }

  public static Long getRequestTime(Transaction transaction, Long defaultVal) {
    if (transaction.getRequestBeginTime() != null) {
      if (transaction.getRequestCompleteTime() != null) {
        return transaction.getRequestCompleteTime().getTime() - transaction.getRequestBeginTime().getTime();
      } else {
        // With no request complete time, the request is measured up to the effective end time.
        return getEffectiveEndTime(transaction).getTime() - transaction.getRequestBeginTime().getTime();
      }
    }
    return defaultVal;
  }

  public static Long getServerTime(Transaction transaction, Long defaultVal) {
    Date endTime = getEffectiveEndTime(transaction);
    if (transaction.getResponseBeginTime() != null && endTime != null) {
      return endTime.getTime() - transaction.getResponseBeginTime().getTime();
    }
    return defaultVal;

  }

  /**
   * Returns the recorded end time if set. Otherwise finished states (complete, exception, blocked)
   * give null, and any other state gives the current time, so a running transaction shows time
   * elapsed so far.
   */
  public static Date getEffectiveEndTime(Transaction transaction) {
    if (transaction.getEndTime() != null) {
      return transaction.getEndTime();
    }

    ProxyEventStatus status = transaction.getStatus();
    if (status == ProxyEventStatus.COMPLETE
      || status == ProxyEventStatus.EXCEPTION
      || status == ProxyEventStatus.BLOCKED) {
      return null;
    } else {
      return new Date();
    }
  }

  /**
   * null when no total time is known; a zero or negative duration gives 0 instead of dividing.
   * 50000 bytes over 250 ms gives 200000 bytes per second.
   */
  public static Long getBytesPerSecond(Transaction txn, Long defaultValue) {
    Long time = getTotalTime(txn, null);
    if (time == null) {
      return null;
    } else {
      long timeMillis = time;
      long bytes = txn.getTotalSize();
      return timeMillis > 0 ? (bytes * 1000) / timeMillis : 0;
    }
  }

  public static Long getResponseBytesPerSecond(Transaction txn, Long defaultValue) {
    Long time = getServerTime(txn, null);
    if (time == null) {
      return null;
    } else {
      long timeMillis = time;
      long bytes = txn.getTotalResponseSize();
      return timeMillis > 0 ? bytes * 1000 / timeMillis : 0;
    }
  }

  public static Long getRequestBytesPerSecond(Transaction txn, Long defaultValue) {
    Long time = getRequestTime(txn, null);
    if (time == null) {
      return null;
    } else {
      long timeMillis = time;
      long bytes = txn.getTotalRequestSize();
      return timeMillis > 0 ? bytes * 1000 / timeMillis : 0;
    }
  }

  /**
   * The gap from start to request begin, less whichever DNS, connect and SSL durations are
   * recorded. Start 0, request begin 300, DNS 50, connect 100 and SSL 120 give 30 ms.
   */
  private static Long getSetupDuration(Transaction transaction, Long defaultValue) {
    if (transaction.getRequestBeginTime() != null) {
      long duration = transaction.getRequestBeginTime().getTime() - transaction.getStartTime().getTime();
      if (transaction.getDnsDuration() != null) {
        duration -= transaction.getDnsDuration();
      }
      if (transaction.getConnectDuration() != null) {
        duration -= transaction.getConnectDuration();
      }
      if (transaction.getSslDuration() != null) {
        duration -= transaction.getSslDuration();
      }
      return duration;
    }
    return defaultValue;
  }
}
