/*
 * A grouping node labelled "Other Hosts" that sits under the session and returns the list it was
 * given as its contents. It has no location, so toLocation returns null.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ContainerNode;
import com.xk72.charles.model.Session;
import com.xk72.net.Location;

import java.util.List;

public class OtherHostsNode extends ModelNode implements ContainerNode
{
	private final List<ModelNode> otherHosts;

	public OtherHostsNode(Session session, List<ModelNode> otherHosts)
	{
		setParent(session);
		this.otherHosts = otherHosts;
	}

	public String toString()
	{
		return "Other Hosts";
	}

	public Location toLocation()
	{
		return null;
	}

	public List<ModelNode> getContained()
	{
		return otherHosts;
	}
}
