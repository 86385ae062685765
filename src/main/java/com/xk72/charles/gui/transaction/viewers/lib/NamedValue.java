package com.xk72.charles.gui.transaction.viewers.lib;

/**
 * Tree value that carries a display name. toString returns the name, so renderers show the name,
 * not the value.
 */
public class NamedValue 
// end class definition
{
    /**
     * Protected so MapEntryProperty can update the display name when its key changes.
     */
    protected String name;
    private String subtitle;
    private Object value;
    private Object extra;

    public NamedValue(String name, Object value)
        // begin constructor
    {
        this.name = name;
        this.value = value;
    } // end constructor

    public NamedValue(String name, Object value, String subtitle, Object extra)
        // begin constructor
    {
        this.name = name;
        this.value = value;
        this.subtitle = subtitle;
        this.extra = extra;
    } // end constructor

    @Override
    public String toString()
        // begin method toString
    {
        return name;
    } // end method toString

    /**
     * The value may itself be a NamedValue; ValueTreeTableModel unwraps such chains until it
     * reaches a plain value.
     */
    public final Object getValue()
        // begin method getValue
    {
        return value;
    } // end method getValue

    public final void setValue(Object value)
        // begin method setValue
    {
        this.value = value;
    } // end method setValue

    public final Object getExtra()
        // begin method getExtra
    {
        return extra;
    } // end method getExtra

    private void setExtra(Object extra)
        // begin method setExtra
    {
        this.extra = extra;
    } // end method setExtra

    public final String getSubtitle()
        // begin method getSubtitle
    {
        return subtitle;
    } // end method getSubtitle

    private void setSubtitle(String subtitle)
        // begin method setSubtitle
    {
        this.subtitle = subtitle;
    } // end method setSubtitle

    public final String getName()
        // begin method getName
    {
        return name;
    } // end method getName

    private void setName(String name)
        // begin method setName
    {
        this.name = name;
    } // end method setName

} // end class NamedValue
