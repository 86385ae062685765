package com.xk72.charles.gui.transaction.viewers.lib;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.proxy.http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.awt.event.MouseListener;
import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Base for viewers of one side of a transaction. In the flags argument, the value 1 selects the
 * request and a clear bit selects the response. For example, flags 3 means request and 2 means
 * response.
 */
public abstract class AbstractTransactionViewer implements TransactionViewer
// end class definition
{
    private static int defaultLimit = 100;
    
    /**
     * Shared by every body-carrying transaction that is given a null body. It has length zero, so
     * it holds nothing that could change.
     */
    private static final byte[] EMPTY_BODY = new byte[0];

    @Override
    public TransactionViewer.ViewerContentType getContentType()
        // begin method getContentType
    {
        // The base names no content type; subclasses override this to give one.
        return null;
    } // end method getContentType

    @Override
    public int getIndex()
        // begin method getIndex
    {
        return 100;
    } // end method getIndex

    @Override
    public Integer findHitOffset(ModelNodeHit hit)
        // begin method findHitOffset
    {
        // The base finds no hit offset.
        return null;
    } // end method findHitOffset

    @Override
    public void selectHit(ModelNodeHit hit)
        // begin method selectHit
    {
        // Viewers that can show find hits must override this; calling the base throws.
        throw new UnsupportedOperationException();
    } // end method selectHit

    @Override
    public int getSelectedIndex()
        // begin method getSelectedIndex
    {
        return 8;
    } // end method getSelectedIndex

    @Override
    public boolean applyFilter(boolean visible)
        // begin method applyFilter
    {
        // Returns true whatever visible is; the base applies no filter.
        return true;
    } // end method applyFilter

    @Override
    public TransactionViewerPopupMenu getPopupMenu(Transaction transaction)
    // begin method getPopupMenu
    {
        // A new menu is built on every call.
        return new TransactionViewerPopupMenu(transaction);
    } // end method getPopupMenu

    protected static Fields getHeaders(Transaction transaction, int flags)
        // begin method getHeaders
    {
        return ViewerUtils.getHeaders(transaction, flags);
    } // end method getHeaders

    protected static String getHeaderText(Transaction transaction, int flags)
        // begin method getHeaderText
    {
        // Returns the MIME type from ViewerUtils, which is null when that side has no headers.
        return ViewerUtils.getMimeType(transaction, flags);
    } // end method getHeaderText

    protected static byte[] getDecodedBody(Transaction transaction, int flags)
        // begin method getDecodedBody
    {
        try
        {
            byte[] body = ((flags & 1) != 0) ? transaction.getDecodedRequestBody() : transaction.getDecodedResponseBody();
            // Callers treat a null result as no body.
            return body;
        }
        catch (IOException e)
        {
            // A decoding failure yields an empty body instead of propagating, so callers cannot
            // tell it apart from a genuinely empty body.
            return new byte[0];
        }
    } // end method getDecodedBody

    /**
     * Null only when there is no body. After a decoding failure, the text is whatever decoding an
     * empty array gives.
     */
    protected String getBodyText(Transaction transaction, int flags)
        // begin method getBodyText
    {
        String text = null;

        Fields headers = getHeaders(transaction, flags);
        byte[] body = getDecodedBody(transaction, flags);

        if (body != null)
            // begin byte[] null check
        {
            text = ContentTypeUtils.decodeBody(headers, body);
        } // end byte[] null check

        return text;
    } // end method getBodyText

    protected final InputStream getBodyStream(Transaction transaction, int flags)
        // begin method getBodyStream
    {
        try
        {
            InputStream stream = ((flags & 1) != 0) ? transaction.getDecodedRequestBodyStream() : transaction.getDecodedResponseBodyStream();
            return stream;
        } 
        catch (IOException ex)
        {
        }
        
        // On failure this falls back to a stream that is already at end of input, never to null.
        return new EmptyInputStream(this);
    } // end method getBodyStream

    protected boolean hasBody(Transaction transaction, int flags)
        // begin method hasBody
    {
        // Only bit 1 of flags is read, as in getHeaders.
        return ((flags & 1) != 0) ? transaction.hasRequestBody() : transaction.hasResponseBody();
    } // end method hasBody

    /**
     * Encodes bodyText in the charset detected from the current body, then stores it through
     * setBody, which also adjusts the headers.
     */
    protected final void setBodyText(Transaction transaction, int flags, String bodyText)
        // begin method setBodyText
    {
        byte[] body = null;

        // Null or empty text leaves the body null. setBody turns that into an empty array only for
        // methods that carry a body.
        if (bodyText != null && bodyText.length() > 0)
            // begin zero length check
        {
            Fields fields = getHeaders(transaction, flags);
            byte[] oldBody = getDecodedBody(transaction, flags);

            String text = null;
            // The charset is detected from the current headers and body, so the new text is
            // re-encoded the same way. Without both, encodeBody receives a null charset.
            if (fields != null && oldBody != null)
                text = ContentTypeUtils.detectCharset(fields, oldBody);

            body = ContentTypeUtils.toBytes(text, bodyText);
        } // end zero length check

        setBody(transaction, flags, body);
    } // end method setBodyText

    /**
     * Stores body as the decoded body of the side chosen by flags, then removes Transfer-Encoding
     * and sets Content-Length to match.
     */
    protected static void setBody(Transaction transaction, int flags, byte[] body)
        // begin method setBody
    {
        // Methods that carry a body get a zero-length body instead of null, which yields
        // Content-Length 0. Otherwise the body stays null and Content-Length is removed.
        if (body == null)
        {
            // Whether a body is kept depends only on the request method, even when flags select
            // the response.
            if (HttpUtils.hasBody(transaction.getMethod()))
                body = EMPTY_BODY;
        }

        if ((flags & 1) != 0)
            // begin request check
        {
            transaction.setRequestBody(body);
            // The bytes set here are plain content, so they are flagged as decoded.
            transaction.setRequestBodyDecoded(true);
        } // end request check
        else
            // begin response check
        {
            transaction.setResponseBody(body);
            transaction.setResponseBodyDecoded(true);
        } // end response check

        // Headers are fetched after the body is stored. When that side has no headers, only the
        // body changes.
        Fields headers = getHeaders(transaction, flags);
        if (headers != null)
            // begin null check
        {
            // always remove Transfer-Encoding headers
            headers.removeField("Transfer-Encoding");

            // make Content-Length match the new body
            if (body != null)
                // begin reremove Content-Length cruft
            {
                // Removed before adding so exactly one Content-Length remains. For example, a
                // 12-byte body gives Content-Length: 12.
                headers.removeField("Content-Length");
                headers.addField("Content-Length", "" + body.length);
            } // end reremove Content-Length cruft
            else
                // begin remove Content-Length cruft
            {
                headers.removeField("Content-Length");
            } // end remove Content-Length cruft
        } // end null check
    } // end method setBody

    private static void logError(String message)
        // begin method logError
    {
        CharlesContext.getInstance().error(message);
    } // end method logError

    /** Empties the view so no content of the last transaction stays visible */
    public void clear()
    {
        clearViewer();
    }

    /** Clears the view and forgets any state kept for the last transaction shown */
    public void reset()
    {
        clear();
    }

    /**
     * Gives a view built for a transaction the mouse listeners added through addMouseListener2, so
     * that clicks on the view (e.g. for the popup menu) reach them.
     */
    protected void registerView(JComponent view)
    {
        // Listeners are added without checking for ones the view already has, so calling this
        // twice for one view adds each listener twice.
        for (MouseListener listener : getComponent().getMouseListeners())
        {
            view.addMouseListener(listener);
        }
    }

    /**
     * Called by clear; subclasses empty their own view here.
     */
    public abstract void clearViewer();

    public abstract void saveViewPosition(Transaction transaction);

    /**
     * Applies appropriate table formatting for body table viewers
     */
    protected void configureTable(JTable table)
        // begin method configureTable
    {
        // Only CustomFont is applied. The JSON tree tables instead pass an empty option set.
        TableUtils.applyTableOptions(table, EnumSet.of(TableOptions.CustomFont));
    } // end method configureTable
    
} // end class definition
