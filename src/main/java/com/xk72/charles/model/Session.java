package com.xk72.charles.model;

import com.proxy.charles.CharlesContext;
import com.xk72.net.Location;
import com.xk72.proxy.Fields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Root of the model: Host nodes, under each the Path nodes of its directories, and the
 * transactions under the Path of their directory (or under the Host for the root directory).
 * Pages recorded live are remembered by URL so that later requests naming them in a Referer
 * header are linked to them as referees.
 */
public class Session extends ModelNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only this many pages are remembered for referer links; the oldest is forgotten first.
     */
    private static final int MAX_REFERERS = 1024;

    /**
     * These are not serialized. A session that is read back starts clean, and the referer map and
     * recording list are rebuilt when next needed.
     */
    private transient boolean dirty;

    private transient Map<String, Transaction> referers;

    /**
     * The session's transactions, oldest first, while a recording limit is set.
     */
    private transient LinkedList<Transaction> recorded;

    public Session() {
    }

    /**
     * Adds a transaction under the Host and Path nodes for its URL, creating them as needed.
     */
    public void addTransaction(Transaction transaction) {
        addNode(transaction, transaction);
    }

    /**
     * Adds a transaction being recorded, which makes the session unsaved. With a recording limit
     * set, the oldest transactions beyond it are removed.
     */
    public void addToModel(Transaction transaction) {
        // Adding first means the limit counts the new transaction, which a freshly built list
        // already includes.
        addTransaction(transaction);
        setDirty(true);
        for (Transaction expired : applyRecordingLimit(transaction)) {
            removeExpired(expired);
        }
    }

    /**
     * Returns the transactions to expire: the oldest ones beyond the limit, leaving those marked
     * "RecordingLimitListener.DontExpire" (shown in a view) in place.
     */
    private synchronized List<Transaction> applyRecordingLimit(Transaction transaction) {
        CharlesContext context = CharlesContext.getInstance();
        // No context, or a limit of zero or less, means no limit. The list is then dropped and
        // rebuilt from the session once a limit returns.
        int maxTransactions = (context != null) ? context.getConfiguration().getRecordingConfiguration().getMaxTransactions() : 0;
        if (maxTransactions <= 0) {
            recorded = null;
            return Collections.emptyList();
        }
        if (recorded == null) {
            // The list is built once from every transaction in the session, earliest start time
            // first; later calls only append.
            TransactionCollector collector = new TransactionCollector();
            collector.collect(this);
            List<Transaction> transactions = collector.getTransactions();
            Collections.sort(transactions, new EarliestStartTimeComparator());
            recorded = new LinkedList<Transaction>(transactions);
        } else {
            recorded.add(transaction);
        }
        List<Transaction> expired = new ArrayList<Transaction>();
        Iterator<Transaction> iterator = recorded.iterator();
        // Stops when within the limit or when only kept transactions remain, so the session can
        // stay over the limit.
        while (recorded.size() > maxTransactions && iterator.hasNext()) {
            Transaction oldest = iterator.next();
            if (oldest.getParent() == null) {
                // already removed from the session
                iterator.remove();
            } else if (oldest != transaction && oldest.getProperty("RecordingLimitListener.DontExpire") == null) {
                iterator.remove();
                expired.add(oldest);
            }
        }
        return expired;
    }

    /**
     * Removes the transaction, then any Path or Host it leaves empty.
     */
    private void removeExpired(Transaction transaction) {
        ModelNode parent = transaction.getParent();
        transaction.remove();
        synchronized (this) {
            String key = transaction.toString();
            // Forgets the referer only if the URL still maps to this transaction, not to a later
            // page with that URL.
            if (referers != null && referers.get(key) == transaction) {
                referers.remove(key);
            }
            // A Host is a Path, so an emptied Host goes too; the Session stops the walk.
            while (parent instanceof Path && parent.isEmpty()) {
                ModelNode grandParent = parent.getParent();
                parent.remove();
                parent = grandParent;
            }
        }
    }

    /**
     * Moves the transactions of another session into this one. Adding a session to itself does
     * nothing.
     */
    public void addSession(Session session) {
        if (session == this) {
            return;
        }
        // Leaves are gathered first so that moving them does not change the child lists being
        // walked.
        List<ModelNode> leaves = new ArrayList<ModelNode>();
        collectLeaves(session, leaves);
        for (ModelNode leaf : leaves) {
            ModelNode parent = leaf.getParent();
            if (parent != null) {
                parent.removeChild(leaf);
            }
            if (leaf instanceof Transaction) {
                addNode(leaf, (Transaction) leaf);
            } else if (leaf instanceof EditableTransaction && ((EditableTransaction) leaf).getTransaction() != null) {
                // An EditableTransaction is placed by the URL of the transaction it holds.
                addNode(leaf, ((EditableTransaction) leaf).getTransaction());
            }
        }
        setDirty(true);
    }

    /**
     * Recurses only into Path nodes, Hosts included; any other child is a leaf even if it has
     * children.
     */
    private static void collectLeaves(ModelNode node, List<ModelNode> leaves) {
        for (ModelNode child : node.getChildren()) {
            if (child instanceof Path) {
                collectLeaves(child, leaves);
            } else {
                leaves.add(child);
            }
        }
    }

    /**
     * Finding or creating the Host and Path nodes holds the session lock, so two threads
     * recording the same new host share one node.
     */
    protected synchronized void addNode(ModelNode node, Transaction location) {
        findPath(findHost(location), location.getPath()).addChild(node);
    }

    private Host findHost(Transaction transaction) {
        String key = Host.formatTransactionUrl(transaction);
        for (ModelNode child : getChildren()) {
            if (child instanceof Host && Host.formatHostUrl((Host) child).equals(key)) {
                return (Host) child;
            }
        }
        Host host = new Host();
        host.setProtocol(transaction.getProtocol());
        host.setHostName(transaction.getHost());
        host.setPort(transaction.getPort());
        host.setActualPort(transaction.getActualPort());
        host.setTunnel(transaction.getTunnel());
        addChild(host);
        return host;
    }

    /**
     * Every segment of the path but the last (the file name) is a directory, so "/a/b/c.html"
     * and "/a/b/" both go under a > b.
     */
    private static Path findPath(Path parent, String path) {
        if (path == null) {
            return parent;
        }
        // Limit -1 keeps a trailing empty segment: "/a/b/" gives a, b, "" and "/" gives "". So "/"
        // stays on the Host.
        String[] segments = (path.startsWith("/") ? path.substring(1) : path).split("/", -1);
        for (int i = 0; i < segments.length - 1; i++) {
            parent = findChildPath(parent, segments[i]);
        }
        return parent;
    }

    private static Path findChildPath(Path parent, String name) {
        // The parent's lock keeps two callers from adding the same child Path twice.
        synchronized (parent) {
            for (ModelNode child : parent.getChildren()) {
                if (child instanceof Path && name.equals(((Path) child).getPathName())) {
                    return (Path) child;
                }
            }
            Path path = new Path(name);
            parent.addChild(path);
            return path;
        }
    }

    /**
     * Remembers the transaction as a page that later requests may name as their referer.
     */
    public void addAsReferer(Transaction transaction) {
        synchronized (this) {
            // Putting a URL already remembered replaces its page but keeps its place in eviction
            // order.
            getReferers().put(transaction.toString(), transaction);
        }
    }

    /**
     * The remembered page named by the transaction's Referer header, or null.
     */
    public Transaction findReferer(Transaction transaction) {
        Fields header = transaction.getRequestHeader();
        String referer = (header != null) ? header.getField("Referer") : null;
        if (referer == null) {
            return null;
        }
        int fragment = referer.indexOf('#');
        if (fragment != -1) {
            // The fragment is cut, so ".../p#top" looks up ".../p".
            referer = referer.substring(0, fragment);
        }
        Transaction result;
        synchronized (this) {
            result = getReferers().get(referer);
        }
        return (result != transaction) ? result : null;
    }

    public void addToReferer(Transaction transaction, Transaction referer) {
        referer.addReferee(transaction);
    }

    /**
     * Forgets the transaction as a referer once its response shows it is not a page (HTML or
     * CSS) that loads other resources. Until a response header is recorded it stays.
     */
    public void maybeRemoveFromReferer(Transaction transaction) {
        Fields header = transaction.getResponseHeader();
        if (header == null) {
            return;
        }
        String contentType = header.getField("Content-Type");
        // A Content-Type containing "html" or "css", as "application/xhtml+xml" does, keeps the
        // page; no Content-Type at all drops it.
        if (contentType != null) {
            contentType = contentType.toLowerCase();
            if (contentType.contains("html") || contentType.contains("css")) {
                return;
            }
        }
        synchronized (this) {
            String key = transaction.toString();
            if (getReferers().get(key) == transaction) {
                referers.remove(key);
            }
        }
    }

    private Map<String, Transaction> getReferers() {
        if (referers == null) {
            referers = new LinkedHashMap<String, Transaction>() {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Transaction> eldest) {
                    // Once a put brings the map to 1025 pages, the first one remembered is
                    // dropped, leaving 1024.
                    return size() > MAX_REFERERS;
                }
            };
        }
        return referers;
    }

    @Override
    public void clear() {
        super.clear();
        synchronized (this) {
            referers = null;
            recorded = null;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public String toString() {
        return "Session";
    }

    @Override
    public Location toLocation() {
        return null;
    }
}
