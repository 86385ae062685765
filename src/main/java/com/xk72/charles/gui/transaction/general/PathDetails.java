/*
 * Shows details for a Path as Host, Path and Notes rows in a tree table. createNodes adds the
 * three rows to the root before calling the base class's createNodes. setNodes fills the rows from
 * the first node, then hands the array on to the base class.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.ssl.SslProxyingSupport;
import com.proxy.http.HttpUtils;

public final class PathDetails extends NodeTreeDetails
{
    private DefaultTreeTableNode hostNode;
    private DefaultTreeTableNode pathNode;
    private DefaultTreeTableNode notesNode;

    @Override
    protected final void createNodes()
    {
        hostNode = new DefaultTreeTableNode("Host");
        pathNode = new DefaultTreeTableNode("Path");
        notesNode = new DefaultTreeTableNode("Notes");

        rootNode.add(hostNode);
        rootNode.add(pathNode);
        rootNode.add(notesNode);

        super.createNodes();
    }

    @Override
    public final void setNodes(ModelNode[] nodes)
    {
        Path path;

        if (nodes != null)
        {
            // Only nodes[0] is read, and it must be a Path; an empty array throws
            // ArrayIndexOutOfBoundsException.
            Host host = (path = (Path)nodes[0]).getHost();

            hostNode.setValue(host);
            pathNode.setValue(path.getFullPathName());

            // Notes reports whether SslProxyingSupport selects the host's location, and does so
            // only for https hosts; other schemes and a null host leave Notes empty.
            if (host != null && HttpUtils.isHttpsScheme(host.getProtocol()))
            {
                if (new SslProxyingSupport().isSelectedLocation(host.toLocation()))
                {
                    notesNode.setValue("SSL Proxying enabled for this host");
                }
                else
                    notesNode.setValue("SSL Proxying not enabled for this host. Enable in the Proxy Menu, SSL Proxying Settings");
            }
            else
                notesNode.setValue("");
        }
        else
        {
            hostNode.setValue("");
            pathNode.setValue("");
            notesNode.setValue("");
        }

        super.setNodes(nodes);
    }
}
