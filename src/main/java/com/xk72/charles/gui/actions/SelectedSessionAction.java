/*
 * Makes the session of the selected session window the proxy's current session, and reads that
 * session back. execute sets the proxy manager's session from the selected frame. When there is no
 * main frame, it falls back to the inherited execute. getSession prefers the inherited session and
 * looks at the selected frame only when that is null.
 */
package com.xk72.charles.gui.actions;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.extension.ExtensionPointFactory;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

public final class SelectedSessionAction extends ExtensionPointFactory
{
    @Override
    protected final void execute()
    {
        try
        {
            ContentFrame currentFrame = CharlesFrame.getCharlesFrame().getSelectedFrame();

            if (currentFrame != null && currentFrame instanceof SessionFrame)
            {
                // When the selected frame is not a session frame, nothing is changed and the proxy
                // manager keeps its current session.
                CharlesContext.getInstance().getProxyManager().setSession(((SessionFrame)currentFrame).getSession());
            }
        }
        catch (NoCharlesFrameException e)
        {
            // The inherited execute runs only when no main frame exists; a main frame with a
            // non-session window selected leaves execute doing nothing.
            super.execute();
        }
    }

    @Override
    protected final Session getSession()
    {
        // The inherited lookup wins; the selected frame is consulted only when it returns null.
        Session session = super.getSession();

        if (session == null)
        {
            try
            {
                ContentFrame currentFrame = CharlesFrame.getCharlesFrame().getSelectedFrame();

                if (currentFrame != null && currentFrame instanceof SessionFrame)
                {
                    session = ((SessionFrame)currentFrame).getSession();
                }
            }
            catch (NoCharlesFrameException e) 
            {
                //proceed
            }
        }

        // Null when neither the inherited lookup nor the selected frame yields a session.
        return session;
    }
}
