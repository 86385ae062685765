/*
 * Builds the Cache settings page for protobuf descriptors, with a checkbox that turns descriptor
 * caching on, a TTL field in seconds, read-only cache statistics, a table of cached URIs and a
 * Clear Cache button. Values come from ProtobufConfiguration when the panel is built. preSave
 * checks the TTL text, and save writes the TTL and the checkbox back. The statistics labels and
 * the table are filled once here and refreshed only by the Clear Cache action.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.util.LruCache;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ProtobufSettingsPanel$CachingPanel extends SettingsPanel {

        private final JCheckBox bCacheProtobufDescriptors = new JCheckBox("Cache resolved protobuf descriptors");
        private final JTextField fCacheTTL = new JTextField(7);

        public ProtobufSettingsPanel$CachingPanel() {
            super("Cache");

            ProtobufConfiguration configuration = ctx.getConfiguration().getProtobufConfiguration();

            bCacheProtobufDescriptors.setSelected(configuration.isCacheDescriptors());
            // The configuration stores the TTL in milliseconds, but the field shows whole seconds.
            // For example, 30000 is shown as "30", and integer division drops any remainder, so
            // 1500 is shown as "1".
            fCacheTTL.setText(String.valueOf(configuration.getHeuristicTTL() / 1000));

            JPanel panel = new JPanel(FormUtils.createPanelLayout(null, false));
            panel.add(bCacheProtobufDescriptors, "span, left, gaptop u");

            panel.add(new EnableAwareJLabel("Cache TTL (seconds):", fCacheTTL));
            panel.add(fCacheTTL);

            // The TTL field is enabled only while the checkbox is ticked.
            bindEnabled(bCacheProtobufDescriptors, fCacheTTL);

            LruCache<FileDescriptorSet, DescriptorValidationException> cache = AbstractProtocolBuffersViewer.getTypeRegistry().getCache();
            // Each statistic is read once here, so the numbers shown do not change while the cache
            // is in use until Clear Cache re-reads them. The labels are passed the TTL field as
            // their second argument, as the label in front of the field is.
            final EnableAwareJLabel size = new EnableAwareJLabel(cache.size() + "", fCacheTTL);
            final EnableAwareJLabel hits = new EnableAwareJLabel(cache.getHits() + "", fCacheTTL);
            final EnableAwareJLabel misses = new EnableAwareJLabel(cache.getMisses() + "", fCacheTTL);
            final EnableAwareJLabel notModifieds = new EnableAwareJLabel(cache.getNotModifieds() + "", fCacheTTL);
            panel.add(new EnableAwareJLabel("Cache size:", fCacheTTL));
            panel.add(size);
            panel.add(new EnableAwareJLabel("Hits:", fCacheTTL));
            panel.add(hits);
            panel.add(new EnableAwareJLabel("Misses:", fCacheTTL));
            panel.add(misses);
            panel.add(new EnableAwareJLabel("304s:", fCacheTTL));
            panel.add(notModifieds);
            final ProtobufSettingsPanel$CacheLocationsTableModel tableModel = new ProtobufSettingsPanel$CacheLocationsTableModel(cache);
            JTable t = new JTable(tableModel);
            TableRowSorter<TableModel> sorter = new TableRowSorter<>(tableModel);
            t.setRowSorter(sorter);
            // A single toggle on the only column sorts the URIs in ascending order when the table
            // first appears.
            sorter.toggleSortOrder(0);
            TableUtils.setupTable(t);
            panel.add(new JScrollPane(t), "span, grow, pushx, height 200px");
            JButton clearCache = new JButton("Clear Cache");
            clearCache.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // After the cache is cleared, each counter is re-read and the URI snapshot is
                    // refreshed, so the labels and the table match the emptied cache.
                    cache.clear();
                    size.setText(cache.size() + "");
                    hits.setText(cache.getHits() + "");
                    misses.setText(cache.getMisses() + "");
                    notModifieds.setText(cache.getNotModifieds() + "");
                    tableModel.refresh();
                }
            });
            panel.add(clearCache, "span, left, wmin button, gaptop r");

            add(panel);
        }

        /**
         * The starting state needs both this panel to be enabled and the checkbox to be ticked.
         * After that, the change listener keeps the component in step with the checkbox.
         */
        private void bindEnabled(final JCheckBox check, final Component component) {
            component.setEnabled(isEnabled() && check.isSelected());
            check.addChangeListener(new DependentEnablerListener(this, component, check));
        }

        @Override
        public boolean preSave() throws SettingsException {
            int ttl = prefToInt("Heuristic Cache TTL", fCacheTTL.getText());
            // A TTL below zero stops the save and names the field in the error. Zero is accepted.
            if (ttl < 0) {
                throw new SettingsException("Heuristic Cache TTL", "Please enter a non-negative number.");
            }
            return super.preSave();
        }

        @Override
        public boolean save() {
            ProtobufConfiguration configuration = ctx.getConfiguration().getProtobufConfiguration();
            // The seconds from the field are multiplied by the long literal 1000L, so the product
            // is worked out in long arithmetic. For example, 45 becomes 45000 ms, and large second
            // counts cannot overflow an int.
            configuration.setHeuristicTTL(prefToIntSafe(fCacheTTL.getText()) * 1000L);
            configuration.setCacheDescriptors(bCacheProtobufDescriptors.isSelected());
            return true;
        }

    }
