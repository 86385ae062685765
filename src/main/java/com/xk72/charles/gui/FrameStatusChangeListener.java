/*
 * Reacts to three property changes: throttling, connection quality and the recording session. For
 * each, it posts a status message through the frame's context and shows or hides the matching
 * indicator label. Throttling expects a Boolean value, connection quality an Integer percentage,
 * and recording a Session or null. Any other property name is ignored.
 */
package com.xk72.charles.gui;

import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FrameStatusChangeListener implements PropertyChangeListener {

    private CharlesFrame frame;

    FrameStatusChangeListener(CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("throttling")) {
            if ((Boolean) event.getNewValue()) {
                frame.ctx.status("Throttling Started");
                frame.throttlingIndicatorLabel.setVisible(true);
            } else {
                frame.ctx.status("Throttling Stopped");
                frame.throttlingIndicatorLabel.setVisible(false);
            }
        } else if (event.getPropertyName().equals("tunnel")) {
            int tunnel;
            // Any value of 100 or more counts as full quality and hides the label. For example, 73
            // shows "Unstable (73%)".
            if ((tunnel = (Integer) event.getNewValue()) >= 100) {
                frame.ctx.status("Full connection quality");
                frame.unstableIndicatorLabel.setVisible(false);
            } else {
                frame.ctx.status("Reduced connection quality");
                frame.unstableIndicatorLabel.setText("Unstable (" + tunnel + "%)");
                frame.unstableIndicatorLabel.setVisible(true);
            }
        } else if (event.getPropertyName().equals("recordingSession")) {
            if (event.getNewValue() != null) {
                frame.recordingIndicatorLabel.setVisible(true);
                frame.ctx.status("Recording Started");
            } else {
                frame.recordingIndicatorLabel.setVisible(false);
                frame.ctx.status("Recording Stopped");
            }
            // Runs after the label update and passes both the new and the previous session to the
            // frame; either one may be null.
            CharlesFrame.onRecordingSessionChanged(frame, (Session) event.getNewValue(), (Session) event.getOldValue());
        }
    }

}
