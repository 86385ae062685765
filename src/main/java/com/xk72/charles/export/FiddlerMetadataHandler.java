/*
 * SAX handler that copies Fiddler session metadata onto the FiddlerSession given to its
 * constructor as parsing runs. A SessionTimers element becomes a new FiddlerSessionTimers set on
 * the session, each SessionFlag element adds one name/value flag, and PipeInfo sets whether the
 * pipe was reused. Any other element is ignored.
 */
package com.xk72.charles.export;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class FiddlerMetadataHandler extends DefaultHandler {

  private SessionSazImporter.FiddlerSession session;
  private SessionSazImporter importer;

  FiddlerMetadataHandler(SessionSazImporter importer, SessionSazImporter.FiddlerSession session) {
    this.session = session;
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Most timer attributes are passed on as strings. GatewayTime, DNSTime, TCPConnectTime and
    // HTTPSHandshakeTime are parsed into longs. A missing attribute gives null from getValue.
    if (qName.equals("SessionTimers")) {
      final SessionSazImporter.FiddlerSessionTimers timers = new SessionSazImporter.FiddlerSessionTimers();
      timers.setClientConnected(attributes.getValue("ClientConnected"));
      timers.setClientBeginRequest(attributes.getValue("ClientBeginRequest"));
      timers.setClientDoneRequest(attributes.getValue("ClientDoneRequest"));
      timers.setGatewayTime(parseTime(attributes.getValue("GatewayTime")));
      timers.setDnsTime(parseTime(attributes.getValue("DNSTime")));
      timers.setTcpConnectTime(parseTime(attributes.getValue("TCPConnectTime")));
      timers.setHttpsHandshakeTime(parseTime(attributes.getValue("HTTPSHandshakeTime")));
      timers.setServerConnected(attributes.getValue("ServerConnected"));
      timers.setFiddlerBeginRequest(attributes.getValue("FiddlerBeginRequest"));
      timers.setServerGotRequest(attributes.getValue("ServerGotRequest"));
      timers.setServerBeginResponse(attributes.getValue("ServerBeginResponse"));
      timers.setServerDoneResponse(attributes.getValue("ServerDoneResponse"));
      timers.setClientBeginResponse(attributes.getValue("ClientBeginResponse"));
      timers.setClientDoneResponse(attributes.getValue("ClientDoneResponse"));
      session.setSessionTimers(timers);
    } else if (qName.equals("SessionFlag")) {
      session.setFlag(attributes.getValue("N"), attributes.getValue("V"));
    } else if (qName.equals("PipeInfo")) {
      session.setPipeReused(attributes.getValue("Reused"));
    }
  }

  /**
   * A missing attribute becomes 0. Any other value must be a plain decimal long: "12" gives 12,
   * while "1.5" or "" makes Long.parseLong throw NumberFormatException, which ends the parse.
   */
  private static long parseTime(String value) {
    if (value == null) {
      return 0;
    } else {
      return Long.parseLong(value);
    }
  }
}
