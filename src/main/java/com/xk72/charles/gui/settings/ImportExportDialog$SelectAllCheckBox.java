/*
 * Check box that owns a list of option boxes and can show an italic, half-transparent look.
 * register adds a child, copies this box's state to it and attaches a state listener; isDirty
 * reports whether any child's state differs from this box, and setDirty and setClean turn the look
 * on and off.
 */
package com.xk72.charles.gui.settings;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

class ImportExportDialog$SelectAllCheckBox extends JCheckBox
{
    /**
     * Guards the look switch, so the original font and color are captured only once and restored
     * only once.
     */
    private boolean dirty = false;
    private Font font;
    private Color color;

    final List<ImportExportDialog$OptionCheckBox> children = new ArrayList<ImportExportDialog$OptionCheckBox>();

    public ImportExportDialog$SelectAllCheckBox(String caption, boolean checked)
    {
        super(caption, checked);
        addItemListener(new SelectAllItemListener(this));
    }

    public List<ImportExportDialog$OptionCheckBox> getChildren()
    {
        return children;
    }

    public void register(ImportExportDialog$OptionCheckBox checkBox)
    {
        children.add(checkBox);
        checkBox.setSelected(isSelected());
        checkBox.addItemListener(new SelectAllStateListener(this));
    }

    protected boolean isDirty()
    {
        boolean checked = isSelected();
        for (ImportExportDialog$OptionCheckBox checkBox : children)
        {
            if(checkBox.isSelected() != checked)
            {
                return true;
            }
        }
        return false;
    }

    protected void setDirty()
    {
        if(!dirty)
        {
            dirty = true;
            font = getFont();
            setFont(font.deriveFont(Font.ITALIC));
            color = getForeground();
            // Alpha is halved with integer division, so 255 becomes 127.
            setForeground(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 2));
        }
    }

    protected void setClean()
    {
        if(dirty)
        {
            dirty = false;
            setFont(font);
            setForeground(color);
        }
    }
}
