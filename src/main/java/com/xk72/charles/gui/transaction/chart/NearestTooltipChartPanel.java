/*
 * Chart panel whose tooltip falls back to the nearest entity when the pointer is not over one.
 * getToolTipText converts the mouse position into chart coordinates and returns the tooltip of the
 * first entity containing it. Otherwise it keeps the closest entity whose bounding box lies within
 * 10 units, measured by distanceToEntity.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;

class NearestTooltipChartPanel extends ChartPanel {
    private static final double HOVER_RADIUS = 10.0;
    final FlowChartPanel owner;

    // Returns the tooltip under the pointer, or else that of the nearest entity within the hover radius.
    public String getToolTipText(MouseEvent event) {
        String str = null;
        ChartRenderingInfo info = getChartRenderingInfo();
        if(info != null) {
            EntityCollection collection = info.getEntityCollection();
            if(collection != null) {
                // Starts at the largest double so the first qualifying entity becomes the closest.
                double closestDistance = 1.7976931348623157E+308D;
                Insets insets = getInsets();
                // Subtracting the insets and dividing by the panel's scale maps screen pixels into
                // the coordinates the entity shapes were recorded in.
                int dx = (int)((event.getX() - insets.left) / getScaleX());
                int dy = (int)((event.getY() - insets.top) / getScaleY());
                Iterator iterator = collection.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    ChartEntity entity = (ChartEntity)iterator.next();
                    String tip = entity.getToolTipText();
                    if(tip != null){
                        Shape shape = entity.getArea();
                        if(shape.contains(dx, dy))
                            return tip;
                        double distance = distanceToEntity(dx, dy, entity);
                        // Only entities closer than 10 units qualify; the strict comparison keeps
                        // the earlier entity on ties.
                        if(distance < 10D && distance < closestDistance){
                            closestDistance = distance;
                            str = tip;
                        }
                    }
                } while(true);
            }
        }
        return str;
    }

    /**
     * Distance from a point to the entity's bounding rectangle, zero when inside: for a rectangle
     * spanning x 20..30 and y 0..5, the point (35, 8) is 5 and 3 away, giving sqrt(34), about
     * 5.83.
     */
    private static double distanceToEntity(int x, int y, ChartEntity entity)
    {
        Rectangle rect = entity.getArea().getBounds();
        int nearestWidth = 0;
        int nearestHeight = 0;
        if(x < rect.x)
            nearestWidth = rect.x - x;
        if(x > rect.x + rect.width)
            nearestWidth = x - (rect.x + rect.width);
        if(y < rect.y)
            nearestHeight = rect.y - y;
        if(y > rect.y + rect.height)
            nearestHeight = y - (rect.y + rect.height);
        return Math.sqrt(nearestWidth * nearestWidth + nearestHeight * nearestHeight);
    }

    NearestTooltipChartPanel(FlowChartPanel owner, JFreeChart chart, int width, int height, int minimumDrawWidth, int minimumDrawHeight, 
            int maximumDrawWidth, int maximumDrawHeight, boolean useBuffer, boolean properties, boolean save, boolean 
            print, boolean zoom, boolean tooltips) {
        super(chart, width, height, minimumDrawWidth, minimumDrawHeight, maximumDrawWidth, maximumDrawHeight, useBuffer, properties, save, print, zoom, tooltips);
        this.owner = owner;
    }
}
