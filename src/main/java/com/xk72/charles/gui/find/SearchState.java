/*
 * Tracks one search at a time for the find dialog. start resets the counters, batches are
 * registered with addBatch, each arriving batch of hits is counted and queued to the Swing thread,
 * and completePhases marks that no more batches will come. The search finishes once phases are
 * complete and every registered batch has arrived, once the result cap is hit, or when finish is
 * called. Every method is synchronized, so searcher threads and the dialog share one consistent
 * state.
 */
package com.xk72.charles.gui.find;

import java.util.List;

import javax.swing.SwingUtilities;

final class SearchState implements SearchCallback {

    private boolean phasesComplete;
    private boolean finished;
    private int totalBatches;
    private int completedBatches;
    private int resultCount;
    final AdvancedFindDialog dialog;
    private FindOptions options;

    SearchState(AdvancedFindDialog dialog) {
        this.dialog = dialog;
        this.totalBatches = 0;
        this.completedBatches = 0;
        this.resultCount = 0;
        // Starts as finished so that the first start call is accepted.
        this.finished = true;
    }

    public final synchronized void start(FindOptions o) {
        if(!this.finished) {
            throw new IllegalStateException("Already searching.");
        }
        this.options = o;
        this.totalBatches = 0;
        this.completedBatches = 0;
        this.resultCount = 0;
        this.finished = false;
        this.phasesComplete = false;
    }

    public final synchronized void finish() {
        this.finished = true;
        this.phasesComplete = true;
        this.postCompletion();
    }

    public final synchronized boolean isFinished() {
        return this.finished;
    }

    public final synchronized void completePhases() {
        // After completePhases, both a second completePhases call and any further addBatch are
        // rejected.
        if(this.phasesComplete) {
            throw new IllegalStateException("Search phases already complete");
        }
        this.phasesComplete = true;
        // If every batch has already arrived, no later addResults would end the search, so it
        // completes here.
        if(this.completedBatches == this.totalBatches) {
            this.finished = true;
            this.postCompletion();
        }
    }

    public final synchronized void addBatch() {
        if(this.phasesComplete) {
            throw new IllegalStateException("Search phases already complete");
        }
        this.totalBatches++;
    }

    public final synchronized void addResults(List<ModelNodeHit> hits) {
        if(this.finished) {
            // results arriving after the search has finished are ignored
            return;
        }
        // The cap is checked before adding, so the count can pass 100000. At 99990, a batch of 50
        // is kept, making 100040; the next batch is dropped and ends the search.
        if(this.resultCount < 100000) {
            this.resultCount += hits.size();
            // invokeLater runs tasks in order, so these appends reach the dialog before any
            // completion posted later.
            SwingUtilities.invokeLater(new ResultsAppender(this, hits));
            this.completedBatches++;
            if(this.phasesComplete && this.completedBatches == this.totalBatches) {
                this.finished = true;
            }
        } else {
            this.finished = true;
        }
        if(this.finished) {
            this.postCompletion();
        }
    }

    private void postCompletion() {
        // The values are copied under the lock, so the completion shows this search's values even
        // if start resets them afterwards.
        FindOptions options = this.options;
        int rc = this.resultCount;
        SwingUtilities.invokeLater(new SearchCompletion(this, options, rc));
    }
}
