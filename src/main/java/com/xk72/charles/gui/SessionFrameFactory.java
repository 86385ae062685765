/*
 * Opens a frame in the main window for each session event. For started and saved sessions, a
 * ValidatorSession gets a validator frame and any other session gets an ordinary session frame.
 * Saved sessions also pass their file to the new frame. Stopped sessions always get a plain
 * SessionFrame, whatever their type.
 */
package com.xk72.charles.gui;

import com.proxy.charles.SessionObserver;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.gui.ValidatorSessionFrame;

import java.io.File;

final class SessionFrameFactory implements SessionObserver {
  private CharlesFrame frame;

  SessionFrameFactory(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void sessionSaved(Session session, File file) {
    AbstractSessionFrame sessionFrame = session instanceof ValidatorSession
      ? new ValidatorSessionFrame((ValidatorSession) session, file)
      : new SessionFrame(session, file);
    frame.addFrame(sessionFrame);
  }

  public final void sessionStarted(Session session) {
    AbstractSessionFrame sessionFrame = session instanceof ValidatorSession
      ? new ValidatorSessionFrame((ValidatorSession) session)
      : new SessionFrame(session);
    frame.addFrame(sessionFrame);
  }

  public final void sessionStopped(Session session) {
    SessionFrame sessionFrame = new SessionFrame(session);
    frame.addFrame(sessionFrame);
  }
}
