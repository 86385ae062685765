/*
 * Runs on the Swing event thread after SearchCompletion is posted by SearchState, and reports the
 * search outcome to the find dialog. It records the search, sets the status text, and enables
 * next/previous only when something was found. It then re-enables Find and restores the cursor.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.DefaultValueFormatter;

final class SearchCompletion implements Runnable {

    private SearchState state;
    private FindOptions options;
    private int resultCount;

    SearchCompletion(SearchState state, FindOptions options, int resultCount) {
        this.state = state;
        this.options = options;
        this.resultCount = resultCount;
    }

    public final void run() {
        this.state.dialog.searchCompleted(this.options, this.resultCount);
        if(this.resultCount == 0) {
            this.state.dialog.statusLabel.setText("No results found.");

        } else {
            // The count can exceed 100000 because SearchState checks its cap before adding a
            // batch.
            if(this.resultCount > 100000) {
                this.state.dialog.statusLabel.setText("Too many results, displaying first " + DefaultValueFormatter.getInstance().format(100000L) + ".");
            } else {
                this.state.dialog.statusLabel.setText("Displaying " + DefaultValueFormatter.getInstance().format(this.resultCount) + " results");
            }
            this.state.dialog.nextButton.setEnabled(true);
            this.state.dialog.previousButton.setEnabled(true);
        }
        this.state.dialog.findButton.setEnabled(true);
        // A null cursor makes the dialog use its parent's cursor again, undoing any cursor set
        // while searching.
        this.state.dialog.setCursor(null);
    }
}
