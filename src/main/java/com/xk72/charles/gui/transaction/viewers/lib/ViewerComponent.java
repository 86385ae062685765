package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.throttle.Throttle;
import com.xk72.throttle.ThrottleControl;
import com.xk72.throttle.ThrottleState;

import java.awt.Component;

/**
 * Holds up to three components; unused slots stay null. It also serves as a throttle that never
 * limits: every requested byte is allowed, no delay accrues, and it never reports closed.
 */
public class ViewerComponent implements ThrottleControl, Throttle 
// end class definition
{
    private Component primary;
    private Component secondary;
    private Component tertiary;

    public ViewerComponent(Component primary)
    // begin constructor
    {
        this(primary, null);
    } // end constructor

    public ViewerComponent(Component primary, Component secondary)
    // begin constructor
    {
        this(primary, secondary, null);
    } // end constructor

    public ViewerComponent(Component primary, Component secondary, Component tertiary)
    // begin constructor
    {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    } // end constructor

    final public Component getPrimary() 
    // begin method getPrimary
    {
        return primary;
    } // end method getPrimary

    final public Component getSecondary()
    // begin method getSecondary
    {
        return secondary;
    } // end method getSecondary

    final public Component getTertiary()
    // begin method getTertiary
    {
        return tertiary;
    } // end method getTertiary

    /**
     * Hook for when the component is shown. Empty here; subclasses override it as needed.
     */
    public void onActivate()
    // begin method onActivate
    {
    } // end method onActivate

    public void onDeactivate()
    // begin method onDeactivate
    {
    } // end method onDeactivate

    /**
     * Leaves all three components null.
     */
    public ViewerComponent()
    // begin constructor
    {
    } // end constructor

    @Override
    public void reportEvent(ThrottleState state)
    // begin method reportEvent
    {

    } // end method reportEvent

    @Override
    public int getBytesAllowed(int nBytes)
    // begin method getBytesAllowed
    {
        // Grants the full request, so reads through this throttle are never shortened.
        return nBytes;
    } // end method getBytesAllowed

    @Override
    public boolean isClosed()
    // begin method isClosed
    {
        return false;
    } // end method isClosed

    @Override
    public void setActive(boolean active)
    // begin method setActive
    {
    } // end method setActive

    @Override
    public void delay(int nRead, long millis)
    // begin method delay
    {

    } // end method delay

    @Override
    public void reset()
    // begin method reset
    {

    } // end method reset

    @Override
    public long consumeDelay()
    // begin method consumeDelay
    {
        return 0L;
    } // end method consumeDelay

    @Override
    public long pendingDelay()
    // begin method pendingDelay
    {
        return 0L;
    } // end method pendingDelay

    @Override
    public void setRate(int bytesPerSec)
    // begin method setRate
    {

    } // end method setRate

} // end class definition
