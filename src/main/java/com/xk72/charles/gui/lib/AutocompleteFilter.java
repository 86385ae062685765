/*
 * Reacts to settled text edits by lower-casing the text and asking the autocomplete field to
 * filter its options, with the field's filtering flag raised for the whole call.
 */
package com.xk72.charles.gui.lib;

final class AutocompleteFilter extends DelayedDocumentListener {

    private JAutocompleteTextField autocompleteField;

    AutocompleteFilter(JAutocompleteTextField autocompleteField) {
        this.autocompleteField = autocompleteField;
    }

    @Override
    public final void onDelayedText(final String text) {
        autocompleteField.filtering = true;
        try {
            autocompleteField.filterOptions(text.toLowerCase());
        } finally {
            // Cleared in finally, so the flag drops even if filtering throws.
            autocompleteField.filtering = false;
        }
    }
}
