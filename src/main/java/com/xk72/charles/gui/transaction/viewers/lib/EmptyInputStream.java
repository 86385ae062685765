package com.xk72.charles.gui.transaction.viewers.lib;

import java.io.InputStream;

/**
 * Stream that is always at end of input: every read returns -1 and never writes to the buffer.
 */
final class EmptyInputStream extends InputStream 
// end class definition
{
    private AbstractTransactionViewer owner;

    EmptyInputStream(AbstractTransactionViewer owner)
    // begin constructor
    {   
    } // end constructor

    @Override
    public final int read()
    // begin method read
    {
        return -1;
    } // end method read

    @Override
    public final int read(byte b[], int off, int len) 
    // begin method read
    {
        return -1;
    } // end method read

    @Override
    public final int read(byte b[]) 
    // begin method read
    {
        return -1;
    } // end method read

} // end class definition
