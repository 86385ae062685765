/*
 * Wraps an editable combo box so that typed text narrows a fixed list of string options shown in
 * its popup. An AutocompleteFilter is attached as a document listener on the editor's text, and
 * filterOptions patches the combo's model in place, pads it with blank rows and opens the popup.
 * While the filtering flag is set, the combo discards key events. Callers read and set the choice
 * through the combo's selected item, and typed text is committed first.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.xk72.util.CollectionUtil;

public class JAutocompleteTextField extends JPanel {

	private DefaultComboBoxModel<String> model;
	private JComboBox<String> field;
	private String[] options;
	
	/**
	 * The combo's key handling checks this under the lock on this panel; while it is true, key
	 * events are dropped instead of processed.
	 */
	volatile boolean filtering = false;
	
	public JAutocompleteTextField() {
		this(new String[0]);
	}
	
	public JAutocompleteTextField(String[] options) {
	    this.model = new DefaultComboBoxModel<String>();
		this.field = new JComboBox<String>(model) {
			@Override
			public void processKeyEvent(KeyEvent e) {
				synchronized (JAutocompleteTextField.this) {
					if (filtering) return;
				}
				super.processKeyEvent(e);
			}
		};
		this.options = options;
		field.setEditable(true);
		((JTextField) field.getEditor().getEditorComponent()).getDocument().addDocumentListener(new AutocompleteFilter(this));
		setLayout(new GridLayout(1, 1, 0, 0));
		add(field);
		// Fills the model with every option, so the list starts unfiltered.
		filterOptions(null);
	}
	
	public Component getEditorComponent() {
		return field.getEditor().getEditorComponent();
	}
	
	public String getSelectedOption() {
		// When the typed text differs from the selection, firing an action at the combo makes it
		// adopt the editor's item as the selected item before that item is read.
		if (!CollectionUtil.equal(field.getEditor().getItem(), field.getSelectedItem())) {
			// Commit the editor's text to the combobox selection
			field.actionPerformed(new ActionEvent(field.getEditor(), 0, ""));
		}
		return (String) field.getSelectedItem();
	}
	
	private boolean isEditorChanged() {
		if (!CollectionUtil.equal(field.getEditor().getItem(), field.getSelectedItem())) {
			return true;
		}
		return false;
	}
	
	public void setSelectedOption(String option) {
		field.setSelectedItem(option);
	}
	
	public String[] getOptions() {
		return options;
	}
	
	public void setOptions(String[] options) {
		// The model is cleared first and null becomes an empty array, so filterOptions never
		// iterates a null array.
		this.model.removeAllElements();
		this.options = options == null ? new String[0] : options;
		filterOptions(null);
	}
	
	final void filterOptions(String filterStr) {
	    // A null or empty filter, or text equal to an option ignoring case, shows the full list;
	    // otherwise an option stays when its lower-cased form contains the filter text as given.
	    boolean insertAll = filterStr == null ||filterStr.isEmpty();
	    if (!insertAll) {
            for (String option : this.options) {
                if (filterStr.equalsIgnoreCase(option)) {
                    insertAll = true;
                    break;
                }
            }
	    }
	    List<String> filteredOptions = new ArrayList<String>(options.length);
        for (String option : options) {
            if (insertAll || option.toLowerCase().contains(filterStr)) {
                filteredOptions.add(option);
            } 
        }
        int prevSize = model.getSize();
   	    // With no matches the model is simply emptied: no blanks are added and the popup is not
   	    // touched.
   	    if (filteredOptions.isEmpty()) {
   	        model.removeAllElements();
   	        return;
   	    }
       // Incremental update of the list
        int itemIdx = 0;
        // Walks the matches in order and keeps rows already in the model: if a match sits further
        // down, the rows before it are removed so it lands at itemIdx, otherwise it is inserted
        // there. Example: model [a,b,c] with matches [a,c] removes only b, giving [a,c].
        for (String option : filteredOptions) {
            boolean moved = false;
            for (int j = itemIdx; !moved && j < model.getSize(); j++) {
                if (model.getElementAt(j).equals(option)) {
                    for (int k = j - 1; k >= itemIdx; k--) {
                        model.removeElementAt(k);
                    }
                    moved = true;
                }
            }
            if (moved) {
                if (model.getElementAt(itemIdx).equals(option)) {
                    // Do nothing
                } else {
                    throw new IllegalStateException();
                }
            } else {
                model.insertElementAt(option, itemIdx);
            }
            itemIdx++;
        }
        // Drops leftover rows past the last match, including blank rows added by earlier calls.
        while (itemIdx < model.getSize()) {
            model.removeElementAt(itemIdx); // removes elements from index itemIdx and up
        }
        if (model.getSize() != filteredOptions.size()) {
            throw new IllegalStateException();
        }
        // Blank rows fill up to the smaller of the visible row count and the option count: 8 rows,
        // 20 options and 3 matches add 5 blanks.
        int actualBlanks = Math.min(field.getMaximumRowCount(), this.options.length);
        if (itemIdx < actualBlanks) {
            // Pad with blanks up to the visible row count
            for (int i = itemIdx; i < actualBlanks; i++) {
                model.addElement("");
            } 
        } else {
            // Hide and reshow the popup so that it picks up its new size
            if (UIUtils.isAqua() && prevSize <= field.getMaximumRowCount() && field.isPopupVisible()) {
                field.setPopupVisible(false);
                field.setPopupVisible(true);
            }
        }
        // The popup is opened only when there are matches that fit within that padded height and
        // this panel is visible.
        if (itemIdx > 0 && itemIdx <= actualBlanks && isVisible()) {
            field.setPopupVisible(true);
        }

	}

}
