/*
 * Maps file extensions to importers and exporters for captured HTTP sessions, and tells registered
 * observers about sessions it creates or loads. Each input file is routed by the first matching
 * extension filter in a fixed order. Structured formats become their own sessions, while AMF
 * dumps, JSON dumps and unrecognised files are each wrapped as one synthetic transaction, and
 * these share one session. Observers live in a lazily created list guarded by the instance lock.
 * Saving picks an exporter by the target file's extension and returns false when none matches.
 */
package com.proxy.charles;

import com.xk72.charles.export.SessionSazImporter;
import com.xk72.charles.export.SessionTraceImporter;
import com.xk72.charles.export.pcap.PcapSessionImporter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.proxy.http.HttpFields;
import com.xk72.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Each filter below pairs extensions with a description; a file is classified by the first filter
 * in a method's if-chain that accepts it, so reordering those chains changes which loader wins if
 * two filters accept the same file.
 */
public class SessionImporter implements SessionStore {
  /**
   * Null until the first addObserver call; read and written only while holding this instance's
   * lock.
   */
  private List<SessionObserver> listeners;
  protected final com.xk72.charles.lib.CertificateFileFilter chlsFormat = new com.xk72.charles.lib.CertificateFileFilter();
  protected final com.xk72.charles.lib.CertificateFileFilter legacyFormat;
  protected final com.xk72.charles.lib.CertificateFileFilter amfFormat ;
  protected final com.xk72.charles.lib.CertificateFileFilter jsonDumpFormat;
  protected final com.xk72.charles.lib.CertificateFileFilter traceFormat;
  protected final com.xk72.charles.lib.CertificateFileFilter xmlFormat;
  protected final com.xk72.charles.lib.CertificateFileFilter harFormat;
  protected final com.xk72.charles.lib.CertificateFileFilter sazFormat;
  protected final com.xk72.charles.lib.CertificateFileFilter pcapFormat;
  protected com.xk72.charles.lib.CertificateFileFilter csvFormat;
  protected final com.xk72.charles.lib.CertificateFileFilter jsonSessionFormat;

  public SessionImporter() {
    this.chlsFormat.addExtension("chls");
    this.chlsFormat.setDescription("Charles Session File");

    this.legacyFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.legacyFormat.addExtension("ser");
    this.legacyFormat.setDescription("Legacy Charles Session File");

    this.amfFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.amfFormat.addExtension("amf");
    this.amfFormat.addExtension("amf0");
    this.amfFormat.addExtension("amf3");
    this.amfFormat.setDescription("AMF Dumps");

    this.jsonDumpFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.jsonDumpFormat.addExtension("json");
    this.jsonDumpFormat.setDescription("JSON Dumps");

    this.traceFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.traceFormat.addExtension("trace");
    this.traceFormat.setDescription("HTTP Trace Files");

    this.xmlFormat = new com.xk72.charles.lib.CertificateFileFilter();
    // Both the chlsx and the plain xml extension route to the XML session importer and exporter.
    this.xmlFormat.addExtension("chlsx");
    this.xmlFormat.addExtension("xml");
    this.xmlFormat.setDescription("XML Session File");

    this.jsonSessionFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.jsonSessionFormat.addExtension("chlsj");
    this.jsonSessionFormat.setDescription("JSON Session File");

    this.harFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.harFormat.addExtension("har");
    this.harFormat.setDescription("HTTP Archive");

    this.sazFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.sazFormat.addExtension("saz");
    this.sazFormat.setDescription("Fiddler session");

    this.pcapFormat = new com.xk72.charles.lib.CertificateFileFilter();
    this.pcapFormat.addExtension("pcap");
    this.pcapFormat.setDescription("Libpcap Files");

    // Only saveSession consults this filter, so csv files can be exported but are not a recognised
    // import format.
    this.csvFormat = new com.xk72.charles.lib.CertificateFileFilter("csv", "Comma Separated File");
  }

  @Override
  public final synchronized void addObserver(SessionObserver listener) {
    if (this.listeners == null) {
      this.listeners = new ArrayList<SessionObserver>();
    }
    this.listeners.add(listener);
  }

  @Override
  public final synchronized void removeObserver(SessionObserver listener) {
    if (this.listeners != null) {
      this.listeners.remove(listener);
    }
  }

  private void notifyRead(Session session) {
    List<SessionObserver> listeners = null;
    synchronized (this) {
      if (this.listeners != null) {
        listeners = new ArrayList<SessionObserver>(this.listeners);
      }
    }
    if (listeners != null) {
      for (final SessionObserver l : listeners) {
        l.sessionStarted(session);
      }
    }
  }

  private void notifyFileRead(Session session, File file) {
    List<SessionObserver> listeners = null;
    synchronized (this) {
      if (this.listeners != null) {
        listeners = new ArrayList<SessionObserver>(this.listeners);
      }
    }
    if (listeners != null) {
      for (final SessionObserver l : listeners) {
        l.sessionSaved(session, file);
      }
    }
  }

  private void notifyComplete(Session session) {
    List<SessionObserver> listeners = null;
    synchronized (this) {
      if (this.listeners != null) {
        listeners = new ArrayList<SessionObserver>(this.listeners);
      }
    }
    if (listeners != null) {
      for (final SessionObserver l : listeners) {
        l.sessionStopped(session);
      }
    }
  }

  // notify listeners of a new session
  private Session notifyImported(Session session) {
    // Copying the list under the lock lets observers add or remove themselves during a callback
    // without a ConcurrentModificationException, and keeps callbacks from running while the lock
    // is held.
    List<SessionObserver> listeners = null;
    synchronized (this) {
      if (this.listeners != null) {
        listeners = new ArrayList<SessionObserver>(this.listeners);
      }
    }
    if (listeners != null) {
      for (final SessionObserver l : listeners) {
        l.sessionStarted(session);
      }
    }
    // Returning the argument lets loadFiles notify and collect a session in one expression.
    return session;
  }

  // notify listeners of a read from file
  private Session notifyImportedFile(Session session, File file) {
    List<SessionObserver> listeners = null;
    synchronized (this) {
      if (this.listeners != null) {
        listeners = new ArrayList<SessionObserver>(this.listeners);
      }
    }
    if (listeners != null) {
      for (final SessionObserver l : listeners) {
        l.sessionSaved(session, file);
      }
    }
    return session;
  }

  @Override
  public final Session createSession() {
    Session session = new Session();
    List<SessionObserver> listeners = null;
    synchronized (this) {
      if (this.listeners != null) {
        listeners = new ArrayList<SessionObserver>(this.listeners);
      }
    }
    if (listeners != null) {
      for (final SessionObserver l : listeners) {
        l.sessionStopped(session);
      }
    }
    return session;
  }

  // load files into sessions, notifying listeners of each; dumps and raw files share one session
  protected final Collection<Session> loadFiles(File[] importList) throws IOException {
    Collection<Session> sessions = new ArrayList<Session>();
    // Shared session for AMF, JSON dump and raw files; it stays null until the first such file, is
    // created by that file's loader, and is then passed to later ones so they append to it.
    Session trace = null;
    // For [a.amf, b.har, c.bin]: a.amf creates the shared session with one transaction, b.har
    // becomes its own session and is announced with its file and collected, c.bin appends a second
    // transaction to the shared session, and the shared session is announced and collected last,
    // giving [har session, shared session].
    for (File file : importList) {
      if (this.amfFormat.accept(file)) {
        trace = this.loadAmf(file, trace);
      } else if (this.traceFormat.accept(file)) {
        // Trace and pcap sessions are announced without a file, while xml, chlsj, har, saz, chls
        // and ser sessions are announced together with the file they came from.
        sessions.add(this.notifyImported(this.loadTrace(file, null)));
      } else if (this.jsonDumpFormat.accept(file)) {
        trace = this.loadJsonDump(file, trace);
      } else if (this.xmlFormat.accept(file)) {
        sessions.add(this.notifyImportedFile(this.loadXmlSession(file, null), file));
      } else if (this.jsonSessionFormat.accept(file)) {
        sessions.add(this.notifyImportedFile(this.loadJsonSession(file, null), file));
      } else if (this.harFormat.accept(file)) {
        sessions.add(this.notifyImportedFile(this.loadHar(file, null), file));
      } else if (this.sazFormat.accept(file)) {
        sessions.add(this.notifyImportedFile(this.loadSaz(file, null), file));
      } else if (this.chlsFormat.accept(file) || this.legacyFormat.accept(file)) {
        sessions.add(this.notifyImportedFile(readDefault(file), file)); //chls or ser
      } else if (this.pcapFormat.accept(file)) {
        sessions.add(this.notifyImported(this.loadPcap(file, null)));
      } else {
        // Any extension not matched above, csv included, is loaded as a raw transaction with no
        // Content-Type header.
        trace = this.loadRaw(file, trace);
      }
    }
    // The shared session is announced once here, after all its files are added, rather than once
    // per file.
    if (trace != null) {
      this.notifyImported(trace);
      sessions.add(trace);
    }
    return sessions;
  }

  @Override
  public final Collection<Session> importSessions(List<File> files) throws IOException {
    // Files keep their list order, which fixes the order of the returned sessions apart from the
    // shared one, which always comes last.
    return this.loadFiles(files.toArray(new File[files.size()]));
  }

  // load list of files into a single new session and notify listeners before returning
  protected final Session loadAll(File[] importList) throws IOException {
    // Every file lands in this one session, and observers hear about it only once, after the loop.
    Session session = new Session();
    for (final File file : importList) {
      if (this.amfFormat.accept(file)) {
        // Dump and raw loaders are handed this session, so they append to it instead of creating a
        // new one.
        this.loadAmf(file, session);
      } else if (this.traceFormat.accept(file)) {
        session.addSession(this.loadTrace(file, session));
      } else if (this.jsonDumpFormat.accept(file)) {
        this.loadJsonDump(file, session);
      } else if (this.xmlFormat.accept(file)) {
        // The xml, chlsj, har and saz importers receive the session as their target and their
        // return values are not used, while trace, chls, ser and pcap results are merged in
        // through addSession.
        this.loadXmlSession(file, session);
      } else if (this.jsonSessionFormat.accept(file)) {
        this.loadJsonSession(file, session);
      } else if (this.harFormat.accept(file)) {
        this.loadHar(file, session);
      } else if (this.sazFormat.accept(file)) {
        this.loadSaz(file, session);
      } else if (this.chlsFormat.accept(file) || this.legacyFormat.accept(file)) {
        session.addSession(readDefault(file)); //chls or ser
      } else if (this.pcapFormat.accept(file)) {
        session.addSession(this.loadPcap(file, session));
      } else {
        this.loadRaw(file, session);
      }
    }
    this.notifyImported(session);
    return session;
  }

  @Override
  public final Session loadSession(File file) throws IOException {
    // Goes through loadFiles, so observers are notified exactly as for a multi-file import; a
    // single file yields at most one session, and this returns it, or null if the collection is
    // empty.
    Collection<Session> sessions = this.loadFiles(new File[]{file});
    if (!sessions.isEmpty()) {
      return sessions.iterator().next();
    }
    return null;
  }

  @Override
  public final boolean saveSession(Session session, File file) throws IOException {
    com.xk72.charles.export.SessionExporter exporter;
    // Only chls, csv, trace, xml or chlsx, chlsj and har targets have exporters; amf, json dumps,
    // ser, saz, pcap and any other extension return false and nothing is written.
    if (this.chlsFormat.accept(file)) {
      exporter = new com.xk72.charles.export.ChlsSessionExporter();
    } else if (csvFormat.accept(file)) {
      exporter = new com.xk72.charles.export.CsvExporter();
    } else if (this.traceFormat.accept(file)) {
      exporter = new com.xk72.charles.export.HttpTraceExporter();
    } else if (this.xmlFormat.accept(file)) {
      exporter = new com.xk72.charles.export.XmlSessionExporter();
    } else if (this.jsonSessionFormat.accept(file)) {
      exporter = new com.xk72.charles.export.JsonSessionExporter();
    } else if (this.harFormat.accept(file)) {
      exporter = new com.xk72.charles.export.HarExporter();
    } else {
      return false;
    }
    exporter.exportSession(session, file);
    // True means an exporter ran; errors from exportSession are not caught here and reach the
    // caller.
    return true;
  }

  private static Session readDefault(File file) throws IOException {
    // Handles both chls and ser files with a fresh importer and no target session.
    return new com.xk72.charles.export.SerializedSessionImporter().importSession(file, null);
  }

  private Session loadAmf(File file, Session session) throws IOException {
    // A null session means this is the first shared file, so a new one is created; the same object
    // is returned so loadFiles can keep passing it along.
    Session output = session != null ? session : new Session();
    this.addFileTransaction(file, "application/x-amf", output);
    return output;
  }

  private Session loadJsonDump(File file, Session session) throws IOException {
    Session output = session != null ? session : new Session();
    this.addFileTransaction(file, "text/json", output);
    return output;
  }

  private Session loadRaw(File file, Session session) throws IOException {
    Session output = session != null ? session : new Session();
    // Passing a null type leaves the response without a Content-Type header.
    this.addFileTransaction(file, null, output);
    return output;
  }

  private void addFileTransaction(File file, String type, Session output) throws IOException {
    // The whole file is read into memory before the transaction is built, so a read failure adds
    // nothing to the session.
    byte[] content = this.readBytes(file);
    Transaction txn = new Transaction();
    // Example: a file named dump.amf becomes host Imported with path /dump.amf.
    txn.setHost("Imported");
    txn.setPath("/" + file.getName());
    txn.setStatus(ProxyEventStatus.COMPLETE);
    // All five timestamps use the file's modification time, so start and end coincide and the
    // transaction has zero elapsed time.
    txn.setStartTime(new Date(file.lastModified()));
    txn.setRequestBeginTime(new Date(file.lastModified()));
    txn.setRequestCompleteTime(new Date(file.lastModified()));
    txn.setResponseBeginTime(new Date(file.lastModified()));
    txn.setEndTime(new Date(file.lastModified()));

    HttpFields headers = new HttpFields();
    if (type != null) {
      headers.addField("Content-Type", type);
    }
    // Only the response headers and body are set; the request side of the transaction keeps its
    // defaults.
    txn.setResponseHeader(headers);
    txn.setResponseBody(content);
    output.addTransaction(txn);
  }

  private static byte[] readBytes(File file) throws IOException {
    // Presizing to the file length lets a typical read fill the buffer without it growing.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
    try (FileInputStream fin = new FileInputStream(file)) {
      FileUtils.copy(fin, bytes);
    }
    return bytes.toByteArray();
  }

  private static Session loadTrace(File file, Session session) throws IOException {
    // Each loader below builds a new importer per call and passes the target session through
    // unchanged, which may be null.
    SessionTraceImporter importer = new SessionTraceImporter();
    return importer.importSession(file, session);
  }

  private static Session loadXmlSession(File file, Session session) throws IOException {
    com.xk72.charles.export.XmlSessionImporter importer = new com.xk72.charles.export.XmlSessionImporter();
    return importer.importSession(file, session);
  }

  private static Session loadJsonSession(File file, Session session) {
    com.xk72.charles.export.SessionJsonImporter importer = new com.xk72.charles.export.SessionJsonImporter();
    return importer.importSession(file, session);
  }

  private static Session loadHar(File file, Session session) {
    com.xk72.charles.export.HarImporter importer = new com.xk72.charles.export.HarImporter();
    return importer.importSession(file, session);
  }

  private static Session loadSaz(File file, Session session) throws IOException {
    SessionSazImporter importer = new SessionSazImporter();
    return importer.importSession(file, session);
  }

  private static Session loadPcap(File file, Session session) throws IOException {
    PcapSessionImporter importer = new PcapSessionImporter();
    return importer.importSession(file, session);
  }
}
