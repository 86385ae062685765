/*
 * Orders inline text fragments from the XHTML renderer in reading order, top to bottom and then
 * left to right, using positions on the page.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.util.Comparator;

import org.xhtmlrenderer.render.InlineLayoutBox;
import org.xhtmlrenderer.render.InlineText;

final class InlineTextOrderComparator implements Comparator<InlineText> {
    private SelectAwareXHTMLPanel panel;

    InlineTextOrderComparator(SelectAwareXHTMLPanel panel) {
        this.panel = panel;
    }

    /**
     * Each position is the parent box's absolute origin plus the fragment's offset, with the
     * baseline as the vertical measure.
     */
    private static int comparePositions(InlineText text1, InlineText text2) {
        InlineLayoutBox parent1 = text1.getParent();
        int abs1X = parent1.getAbsX() + text1.getX();
        int abs1Y = parent1.getAbsY() + parent1.getBaseline();

        InlineLayoutBox parent2 = text2.getParent();
        int abs2X = parent2.getAbsX() + text2.getX();
        int abs2Y = parent2.getAbsY() + parent2.getBaseline();

        // The vertical position decides first, so a fragment at y 20 comes before one at y 40
        // whatever their x values; x only breaks ties on the same baseline.
        if (abs1Y < abs2Y) return -1;
        else if (abs2Y < abs1Y) return +1;
        else if (abs1X < abs2X) return -1;
        else if (abs2X < abs1X) return +1;
        else return 0;
    }

    @Override
    public final int compare(InlineText o1, InlineText o2) {
        return comparePositions(o1, o2);
    }
}
