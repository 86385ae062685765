/*
 * Provides the edit dialog for one viewer mapping: a host editor for the location and two
 * ContentTypeSelector controls for the request and response types. setValue copies a mapping's
 * fields into the controls and keeps that mapping. save writes the controls back into the same
 * object, so setValue must come before save. getValue returns that edited object, not a copy.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.HostEditor;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JPanel;

class TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel extends AbstractSettingsFormPanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {

    /**
     * The logger name leaves out the outer class prefix that the class name carries.
     */
    private static Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.ViewerContentTypeMappingFormPanel");
    private final HostEditor source;
    private final ContentTypeSelector requestType;
    private final ContentTypeSelector responseType;
    /**
     * This is the mapping given to setValue, and save changes it in place.
     */
    private TransactionViewerContentTypeManager$ViewerContentTypeMapping value;

    public TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(Component parent) {
      super("Edit Viewer Mapping", parent);
      setHelp(ctx.getBundle().getString("tools.ViewerContentType.editor.help"));
      source = new HostEditor();
      add(source.getPanel());

      String blurb = ctx.getBundle().getString("tools.ViewerContentType.editor.blurb");

      // The blurb text area is added only when the bundle supplies non-empty text.
      if (blurb != null && blurb.length() > 0)
        add(FormUtils.createScaledTextArea(blurb));

      FormUtils.addSeparator(this);

      JPanel pTypes = new JPanel(FormUtils.createLabelFormLayout("hidemode 3"));
      requestType = new ContentTypeSelector("Request type");
      requestType.addTo(pTypes, null);
      responseType = new ContentTypeSelector("Response type");
      // Only the response selector gets the "gaptop u" constraint; the request selector is added
      // with none.
      responseType.addTo(pTypes, "gaptop u");
      add(pTypes);
    }

    @Override
    public void setValue(TransactionViewerContentTypeManager$ViewerContentTypeMapping value) {
      // value must not be null, because its location and both types are read at once.
      this.value = value;
      source.setLocation(value.getLocation());
      requestType.setConfig(value.getRequestType());
      responseType.setConfig(value.getResponseType());
    }

    @Override
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping getValue() {
      return value;
    }

    @Override
    public boolean preSave() throws SettingsException {
      // Adds no checks beyond those of the superclass.
      return super.preSave();
    }

    @Override
    public boolean save() {
      // Always reports success. Whatever the controls hold, including null types, is stored.
      value.setLocation(source.getLocation());
      value.setRequestType(requestType.getConfig());
      value.setResponseType(responseType.getConfig());

      return true;
    }
}
