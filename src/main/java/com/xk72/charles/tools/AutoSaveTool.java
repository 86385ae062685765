/*
 * Periodically exports the proxy's current session to a file named by time in a chosen directory,
 * then clears the session so each file holds only the traffic since the previous save. update is
 * the central switch: it applies the enable-on-startup choice once, refuses a period below one
 * minute, and then creates or cancels a java.util.Timer whose task calls autoSave. isActive simply
 * reports whether that timer exists. activate flips the enabled flag, runs update and saves the
 * configuration. The export format is chosen by id from a fixed list and defaults to the first
 * entry.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HttpTraceExporter;
import com.xk72.charles.export.JsonSessionExporter;
import com.xk72.charles.export.JsonSummaryExporter;
import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.export.ChlsSessionExporter;
import com.xk72.charles.export.XmlSessionExporter;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import javax.swing.KeyStroke;

public class AutoSaveTool extends SettingsPanelTool {

  private static final long MILLIS_PER_MINUTE = 60 /* seconds */ * 1000L; /* millis */

  /**
   * Non-null exactly while saves are scheduled; each reschedule replaces it.
   */
  private Timer saveTimer;

  /**
   * Makes update copy enable-on-startup into the enabled flag only on its first call, so later
   * updates keep the user's current toggle.
   */
  private boolean startupApplied;

  public AutoSaveTool() {
    super(CharlesContext.getInstance().getBundle().getString("tools.AutoSave.name"));
  }

  @Override
  public KeyStroke getAccelerator() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
  }

  @Override
  public SettingsPanel getSettingsPanel() {
    return new AutoSaveSettingsPanel(this, getName());
  }

  @Override
  public boolean hasSettingsPanel() {
    return true;
  }

  @Override
  public boolean isSupportsActivate() {
    return true;
  }

  @Override
  public boolean isActivatable() {
    return true;
  }

  @Override
  public void activate(boolean enabled) {
    EnabledToolConfiguration conf = (EnabledToolConfiguration)getConfiguration();
    // Does nothing when the state already matches, which avoids a needless reschedule and config
    // write.
    if (conf.isToolEnabled() != enabled) {
      conf.setToolEnabled(enabled);
      update();
      ctx.saveConfig();
    }
  }

  @Override
  public boolean isActive() {
    return saveTimer != null;
  }

  @Override
  public Class<? extends Configuration> getConfigurationClass() {
    return AutoSaveConfiguration.class;
  }

  /**
   * The period must be above zero, because the modulus divides by it; update guards this before
   * scheduling. Aligned example with period 15 at 10:07:42: seconds are zeroed, 7 % 15 = 7, and 8
   * minutes are added, giving 10:15:00. At 10:30:20 the remainder is 0, so the next save is 10:45,
   * never the current minute. Alignment uses the minute of the hour, so with period 7 at 10:57 the
   * result is 11:03.
   */
  private static Date nextSaveTime(AutoSaveConfiguration conf) {
    Date dt;
    if (conf.isStartOnMultiple()) {
      Calendar now = Calendar.getInstance();
      now.set(Calendar.SECOND, 0);
      now.set(Calendar.MILLISECOND, 0);
      int minute = now.get(Calendar.MINUTE);
      int partial = minute % conf.getSavePeriod();
      now.add(Calendar.MINUTE, conf.getSavePeriod() - partial);
      return now.getTime();
    }
    else {
      dt = new Date(System.currentTimeMillis() + conf.getSavePeriod() * MILLIS_PER_MINUTE);
    }
    return dt;
  }

  /**
   * Runs on the timer thread. A missing directory turns the tool off. Each save is named by its
   * time; if the target file already exists, nothing is written and the session is kept.
   */
  void autoSave() {
    Session session = CharlesContext.getInstance().getProxyManager().getSession();
    if (session != null) {
      AutoSaveConfiguration autoSaveConfig = (AutoSaveConfiguration)getConfiguration();
      File fs = new File(autoSaveConfig.getSavePath());
      // Only existence is checked. activate(false) cancels this timer and persists the disabled
      // state.
      if (!fs.exists()) {
        ctx.error("Auto-save directory doesn't exist. Disabling auto-save.");
        activate(false);
      }
      else {
        SessionExporter exporter = createExporter(autoSaveConfig);
        // Names have one-second resolution in the form yyyy-MM-dd_HH-mm-ss plus the exporter's
        // extension.
        File outFile = new File(fs, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "." + exporter.getFileExtension());
        if (!outFile.exists()) {
          try {
            exporter.exportSession(session, outFile);
            // The session is cleared only after a successful export; after an IOException the
            // traffic stays for the next run.
            session.clear();
            System.gc();
            ctx.status("Auto-saved session.");
          }
          catch (IOException e) {
            ctx.error("Failed to auto-save session: " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Builds a fresh list on each call. The first entry is the fallback for unknown ids, and the
   * third argument is the id stored in the configuration.
   */
  static List<ExporterType> exporterTypes() {
    List<ExporterType> result = new ArrayList<ExporterType>();
    result.add(new ExporterType(ChlsSessionExporter.class, "Charles Session File", "serialized"));
    result.add(new ExporterType(CsvExporter.class, "Comma Separated File", "csv"));
    result.add(new ExporterType(HttpTraceExporter.class, "HTTP Trace File", "trace"));
    result.add(new ExporterType(XmlSummaryExporter.class, "XML Summary File", "xml-summary"));
    result.add(new ExporterType(XmlSessionExporter.class, "XML Session File", "xml"));
    result.add(new ExporterType(JsonSummaryExporter.class, "JSON Summary File", "json-summary"));
    result.add(new ExporterType(JsonSessionExporter.class, "JSON Session File", "json"));
    result.add(new ExporterType(HarExporter.class, "HTTP Archive", "har"));
    return result;
  }

  /**
   * Never returns null: a null or unknown id fails every equals test and yields the first entry.
   */
  ExporterType findExporterType(String type) {
    for (ExporterType option : exporterTypes()) {
      if (option.getId().equals(type)) {
        return option;
      }
    }
    return exporterTypes().get(0);
  }

  private SessionExporter createExporter(AutoSaveConfiguration autoSaveConfig) {
    // A configuration without an exporter id gets the session file format.
    if (autoSaveConfig.getExporter() == null) {
      return new ChlsSessionExporter();
    }
    ExporterType exporterType = findExporterType(autoSaveConfig.getExporter());
    if (exporterType != null) {
      return exporterType.newExporter();
    }
    return new ChlsSessionExporter();
  }

  private void scheduleAutoSave(AutoSaveConfiguration autoSaveConfig) {
    // Cancelling any previous timer before creating a new one keeps exactly one schedule running.
    if (saveTimer != null) {
      saveTimer.cancel();
    }
    saveTimer = new Timer();
    Date nextSaveTime = nextSaveTime(autoSaveConfig);
    // The period is minutes times 60000 ms, so 5 minutes gives 300000. At fixed rate, runs delayed
    // by a slow export are caught up rather than skipped.
    saveTimer.scheduleAtFixedRate(new AutoSaveTimerTask(this), nextSaveTime, autoSaveConfig.getSavePeriod() * MILLIS_PER_MINUTE);
  }

  @Override
  public void update() {
    AutoSaveConfiguration autoSaveConfig = (AutoSaveConfiguration)getConfiguration();
    if (!startupApplied) {
      startupApplied = true;
      autoSaveConfig.setToolEnabled(autoSaveConfig.isEnableOnStartup());
    }
    // Disables with an error instead of scheduling, which also keeps nextSaveTime from dividing by
    // zero.
    if (autoSaveConfig.isToolEnabled() && autoSaveConfig.getSavePeriod() <= 0) {
      ctx.error("Auto-save period must be at least one minute. Disabling auto-save.");
      autoSaveConfig.setToolEnabled(false);
    }
    if (autoSaveConfig.isToolEnabled()) {
      // Captured before rescheduling so that onStarted fires only on the change from inactive to
      // active; a reschedule while running just restarts the timer.
      boolean wasActive = isActive();
      scheduleAutoSave(autoSaveConfig);
      if (!wasActive) {
        onStarted();
      }
    }
    else {
      // onStopped fires only if a timer was actually running.
      if (isActive()) {
        saveTimer.cancel();
        saveTimer = null;
        onStopped();
      }
    }
  }

}
