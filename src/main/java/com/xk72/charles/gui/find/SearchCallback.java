package com.xk72.charles.gui.find;

import java.util.List;

/**
 * Receives the progress of a search. A search is started, registers each batch of work, reports
 * each batch's hits, and ends with completePhases (all batches registered) or finish (stopped).
 */
public interface SearchCallback {

    void start(FindOptions options);

    /**
     * Called once for each batch, before the batch is queued.
     */
    void addBatch();

    void addResults(List<ModelNodeHit> hits);

    void completePhases();

    void finish();

    /**
     * Batches still queued check this and skip their search once it is true.
     */
    boolean isFinished();
}
