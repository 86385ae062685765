/*
 * Shows text content in a Swing editor pane, with an optional line-number margin and syntax
 * colouring that follows the light or dark appearance. The constructor builds the pane and margin
 * and hands the pane to the subclass through initEditor. It then registers an appearance listener
 * that calls updateTheme. setContentAndGetView runs setupEditor, loads the text, reapplies the
 * theme and returns a ViewerComponent that pairs the pane with the margin when line numbers are on
 * in the user interface configuration. darkMode holds the last appearance seen, so the theme is
 * only reworked when the appearance changes.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.DarkModeSupport;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;

import de.sciss.syntaxpane.DefaultSyntaxKit;
import de.sciss.syntaxpane.SyntaxView;
import de.sciss.syntaxpane.util.Configuration;

import java.awt.Color;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Helper class for text-based viewer panels
 */
public abstract class AbstractContentViewer {
  private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.EditorPaneHelper");

  private final JEditorPane editorPane;
  private final LineNumberMargin lineNumberMargin;
  /**
   * Starts false, so while the pane stays in light appearance updateTheme returns at its first
   * check.
   */
  private boolean darkMode;
  /**
   * Loaded on first need and then reused for every later switch to dark.
   */
  private Properties darkProperties;

  public AbstractContentViewer() {
    // By default the pane is read-only and has a line-number margin.
    this(false, true);
  }

  public AbstractContentViewer(boolean editable, boolean showLineNumbers) {
    editorPane = new AntiAliasingJEditorPane();
    editorPane.setEditable(editable);
    UIUtils.styleTextComponent(editorPane);

    if (showLineNumbers) {
      lineNumberMargin = new LineNumberMargin(editorPane);
      if (DarkModeSupport.isDarkAppearance(editorPane)) {
        // Set only when the pane is dark at construction time; updateTheme never changes the
        // margin colour.
        lineNumberMargin.setBackground(new Color(0xd6d6d6));
      }
    } else {
      // With no margin, setContentAndGetView passes a null margin even when line numbers are
      // turned on in settings.
      this.lineNumberMargin = null;
    }

    // Runs from the superclass constructor, so subclass field initialisers have not run yet when
    // initEditor is called.
    initEditor(editorPane);

    DarkModeSupport.addAppearanceListener(editorPane, event -> updateTheme());
  }

  private void updateTheme() {
    if (DarkModeSupport.isDarkAppearance(editorPane) == darkMode) {
      return;
    }
    darkMode = DarkModeSupport.isDarkAppearance(editorPane);

    if (!(editorPane.getEditorKit() instanceof DefaultSyntaxKit)) {
      return;
    }

    if (editorPane.getUI().getRootView(editorPane).getViewCount() == 0) {
      return;
    }

    if (!(editorPane.getUI().getRootView(editorPane).getView(0) instanceof SyntaxView)) {
      return;
    }

    if (darkProperties == null) {
      Properties props = new Properties();
      try {
        // If loading throws IOException the warning is logged and the empty Properties is kept, so
        // dark mode then overlays nothing on the kit's settings.
        props.load(getClass().getResourceAsStream("/jsyntaxpane-dark.properties"));
      } catch (IOException e) {
        LOG.warning("Failed to load jsyntaxpane dark properties: " + e.getMessage());
      }
      darkProperties = props;
    }

    SyntaxView view = (SyntaxView) editorPane.getUI().getRootView(editorPane).getView(0);
    if (darkMode) {
      // For dark mode the kit's configuration is copied into a new Configuration and the dark
      // properties are put over it, so a dark key replaces the kit's value. Light mode reuses the
      // kit's own configuration unchanged.
      Configuration config = new Configuration(editorPane.getEditorKit().getClass(), ((DefaultSyntaxKit) editorPane.getEditorKit()).getConfig());
      config.putAll(darkProperties);
      view.reconfigure(config);
    } else {
      view.reconfigure(((DefaultSyntaxKit) editorPane.getEditorKit()).getConfig());
    }
  }

  protected abstract void initEditor(JEditorPane editorPane);

  protected abstract void setupEditor(JEditorPane editorPane);

  public final JEditorPane getEditorPane() {
    return editorPane;
  }

  /**
   * Null content clears the pane and returns null. Any other content is prepared by setupEditor
   * before it is loaded and themed.
   */
  public final ViewerComponent setContentAndGetView(String content) {
    if (content != null) {
      setupEditor(editorPane);
      applyContent(content);
      editorPane.invalidate();
      updateTheme();

      // The setting is read on every call, so toggling line numbers takes effect on the next
      // content shown.
      boolean showLineNumbers = CharlesContext.getInstance().getConfiguration()
        .getUserInterfaceConfiguration().isShowLineNumbers();
      return new ViewerComponent(editorPane, showLineNumbers ? lineNumberMargin : null);
    } else {
      // Locks the same editor-kit object that applyContent locks while it replaces the document.
      synchronized (editorPane.getEditorKit()) {
        editorPane.setText("");
      }
    }
    return null;
  }

  private void applyContent(String content) {
    if (editorPane.getEditorKit() instanceof DefaultSyntaxKit) {
      synchronized (editorPane.getEditorKit()) {
        try {
          Document doc = editorPane.getDocument();
          // Edits the existing document in place, which keeps the syntax kit's document. An empty
          // string leaves the document empty and skips the insert.
          doc.remove(0, doc.getLength());
          if (!content.isEmpty()) {
            doc.insertString(0, content, null);
          }
        } catch (BadLocationException e) {
        } catch (Throwable t) {
          // Any other failure while inserting switches the pane to text/plain and sets the same
          // content as plain text.
          LOG.log(Level.WARNING, "Unexpected error parsing content, falling back to plain text rendering", t);
          UIUtils.configureEditorPaneContentType(editorPane, "text/plain");
          editorPane.setText(content);
        }
      }
    } else {
      editorPane.setText(content);
    }
    // Collapses the selection to offset 0 so each new content opens at its start.
    editorPane.setSelectionStart(0);
    editorPane.setSelectionEnd(0);
  }
}
