package com.xk72.charles.model;

/**
 * Records proxy events into one given session, whichever session the proxy records into.
 */
public class SessionRecorder extends AbstractTransactionListener {

    private final Session session;

    /**
     * Every event is recorded into this session, not into whichever session the proxy currently
     * records into.
     */
    public SessionRecorder(Session session) {
        this.session = session;
    }

    @Override
    protected Session getSession() {
        return session;
    }
}
