/*
 * Reads a session saved as XML. A namespace-aware XmlReader drives SessionXmlHandler, which fills
 * either the given session or a new one, and that session is returned.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.lib.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlSessionImporter
        extends AbstractSessionImporter {

    @Override
    public final Session importSession(final File file, Session session) throws IOException {
        // With a null session a new one is created; otherwise the parsed data goes into the
        // caller's session.
        if (session == null) {
            session = new Session();
        }
        SessionXmlHandler historyXmlHandler = new SessionXmlHandler(this, session);

        final XmlReader xmlReader = new XmlReader(historyXmlHandler);
        xmlReader.setNamespaceAware(true);
        try {
            xmlReader.parse(new InputSource(new InputStreamReader(new FileInputStream(file), "UTF-8")));
        }
        catch (SAXException e) {
            // Parse errors are rethrown as IOException.
            throw new IOException(e);
        }

        return session;
    }
}
