package com.xk72.charles.gui.find;

import java.util.List;

/**
 * Adds a batch of hits to the dialog's results tree; runs on the event thread.
 */
final class ResultsAppender implements Runnable {

    private final SearchState state;
    private final List<ModelNodeHit> hits;

    ResultsAppender(SearchState state, List<ModelNodeHit> hits) {
        this.state = state;
        this.hits = hits;
    }

    /**
     * Changes the tree model, so it must only be run on the event thread.
     */
    public final void run() {
        this.state.dialog.hitsTreeModel.addHits(this.hits);
    }
}
