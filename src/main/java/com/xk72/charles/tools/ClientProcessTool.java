/*
 * Filter tool that also offers two static helpers to find the local program behind a connection by
 * running an operating system command and parsing its text output. findProcessName runs lsof, and
 * findClientForConnection runs netstat with -nb, which is the Windows form that lists owning
 * executables. Both read stdout line by line, wait for the process and log a nonzero exit status,
 * and return null if anything throws.
 */
package com.xk72.charles.tools;

import com.xk72.util.StreamDrainer;
import com.proxy.charles.CharlesContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class ClientProcessTool extends AbstractSimpleFilterTool {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.tools.ClientProcessTool");
  private static int maxEntries = 100;

  public ClientProcessTool() {
    super(CharlesContext.getInstance().getBundle().getString("tools.ClientProcess.name"));
  }

  @Override
  public KeyStroke getAccelerator() {
    // This tool has no keyboard shortcut.
    return null;
  }

  @Override
  protected final CharlesToolFilter createFilter() {
    return new ClientProcessFilter(this);
  }

  @Override
  protected final String getBlurb() {
    return ctx.getBundle().getString("tools.ClientProcess.blurb");
  }

  @Override
  protected final String getHelpText() {
    return ctx.getBundle().getString("tools.ClientProcess.help");
  }

  public static String findProcessName(String port) {
    String procName = null;
    try {
      long start = System.currentTimeMillis();
      Process netProc = Runtime.getRuntime().exec(new String[] {"lsof", "+c", "0", "-i", "@" + port, "-n", "-l", "-M", "-P", "-F", "cn"});
      try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(netProc.getInputStream()))) {
        StreamDrainer.drain(netProc.getErrorStream());
        String line = lineReader.readLine();
        while (line != null) {
          if (line.startsWith("c")) {
            procName = line.substring(1);
          }
          else if (line.startsWith("n")) {
            if (line.indexOf(port) == 1) {
              break;
            }
          }
          line = lineReader.readLine();
        }
      }
      try {
        // A nonzero exit is only logged, and a name already parsed is still returned. An interrupt
        // is ignored, and destroy runs in either case.
        int i = netProc.waitFor();
        if (i != 0) {
          if (logger.isLoggable(Level.WARNING)) {
            logger.warning("ClientExecutableTool: Exit status from lsof was: " + i);
          }
        }
        if (logger.isLoggable(Level.FINER)) {
          logger.finer("Exit status from lsof was: " + i + " took " + (System.currentTimeMillis() - start) + " ms");
        }
      }
      catch (InterruptedException e) {
        // ignore
      }
      finally {
        netProc.destroy();
      }
    }
    catch (Throwable th) {
      // Any failure, such as the command being absent so that exec throws, is logged and yields
      // null.
      logger.log(Level.WARNING, th.toString(), th);
      return null;
    }
    return procName;
  }

  /**
   * Connection rows of netstat -nb have five tokens: protocol, local address, foreign address,
   * state and PID. Both addresses must match exactly as netstat prints them. The scan continues
   * after a match, so a later matching row overwrites the result.
   */
  public static String findClientForConnection(String clientAddr, String remoteAddr) {
    try {
      long start = System.currentTimeMillis();
      String clientName = null;
      Process netProc = Runtime.getRuntime().exec(new String[] {"netstat", "-nb", "-p", "TCP"});
      try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(netProc.getInputStream()))) {
        StreamDrainer.drain(netProc.getErrorStream());
        String line = lineReader.readLine();
        while (line != null) {
          StringTokenizer tok = new StringTokenizer(line);
          // Header lines and executable-name lines have other token counts and are skipped.
          if (tok.countTokens() == 5) {
            tok.nextToken();
            String localAddr = tok.nextToken();
            String foreignAddr = tok.nextToken();
            tok.nextToken();
            tok.nextToken();
            if (localAddr.equals(clientAddr) && foreignAddr.equals(remoteAddr)) {
              StringBuffer clientNameGuff = new StringBuffer();
              String clientLine = lineReader.readLine();
              // Non-blank lines after the row are joined with spaces up to the first blank line.
              // For example, "[app.exe]" alone becomes "app.exe", while "svc" then "[app.exe]"
              // gives "svc [app.exe]" and keeps its brackets because the whole string does not
              // start with one.
              while (clientLine != null) {
                if (clientLine.trim().length() > 0) {
                  clientNameGuff.append(clientLine);
                  clientNameGuff.append(" ");
                }
                else {
                  break;
                }
                clientLine = lineReader.readLine();
              }
              clientName = clientNameGuff.toString().trim();
              if (clientName.startsWith("[") && clientName.endsWith("]")) {
                clientName = clientName.substring(1, clientName.length() - 1);
              }
            }
          }
          line = lineReader.readLine();
        }
      }
      try {
        int i = netProc.waitFor();
        if (i != 0) {
          if (logger.isLoggable(Level.WARNING)) {
            logger.warning("ClientExecutableTool: Exit status from netstat was: " + i);
          }
        }
        if (logger.isLoggable(Level.FINER)) {
          logger.finer("Exit status from netstat was: " + i + " took " + (System.currentTimeMillis() - start) + " ms");
        }
      }
      catch (InterruptedException e) {
        // ignore
      }
      netProc.destroy();
      return clientName;
    }
    catch (Throwable th) {
      logger.log(Level.WARNING, th.toString(), th);
      return null;
    }
  }

}
