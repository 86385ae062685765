/*
 * Keeps the titles of a JTabbedPane in step with its ContentFrame children. As a container
 * listener, it copies a frame's title to its tab when the frame is added and attaches one shared
 * property listener, which it detaches again on removal. Tabs are found by the frame's component
 * index, so a frame that is not in the pane is ignored.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

final class TabTitleSync implements ContainerListener 
    {

    private final JTabbedPane tabbedPane;
    /**
     * One instance is shared by all frames, so the same reference can be removed in
     * componentRemoved.
     */
    private final PropertyChangeListener titleListener = new TitleChangeListener(this);
    private TabbedDesktopPane desktopPane;

    public TabTitleSync(TabbedDesktopPane desktopPane, JTabbedPane tabbedPane) 
        {
        this.tabbedPane = tabbedPane;
        }
        
    @Override
    public final void componentAdded(ContainerEvent containerEvent) 
        {
        if (containerEvent.getChild() instanceof ContentFrame) 
            {
            ContentFrame contentFrame = (ContentFrame)containerEvent.getChild();
            // The title is set before listening starts, so the tab shows the frame's current title
            // at once.
            setTabTitle(contentFrame, contentFrame.getTitle());
            containerEvent.getChild().addPropertyChangeListener(titleListener);
            }
        }

    @Override
    public final void componentRemoved(ContainerEvent containerEvent) 
        {
        if (containerEvent.getChild() instanceof ContentFrame) 
            containerEvent.getChild().removePropertyChangeListener(titleListener);
        }

    /**
     * Re-reads the frame's current title and pushes it to its tab.
     */
    private void updateTabTitle(ContentFrame contentFrame) 
        {
        setTabTitle(contentFrame, contentFrame.getTitle());
        }

    final void setTabTitle(ContentFrame contentFrame, String value) 
        {
        int index = tabbedPane.indexOfComponent((Component) contentFrame);
        // indexOfComponent gives -1 when the frame is not a tab of this pane; then nothing
        // changes.
        if (index != -1) 
            {
            tabbedPane.setTitleAt(index, value);
            }
        }
    }
