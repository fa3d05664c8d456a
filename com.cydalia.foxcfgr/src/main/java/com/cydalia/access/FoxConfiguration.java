/*
 * Keeps a configuration tree under a fixed synthetic root FoxNode and announces each change as a
 * "config" property change. Core 0's list replaces root's children. Any other core's list is
 * merged: every node id gets "@" plus the core id appended. Each top-level node then goes under
 * the "fox.controller" whose "localid" equals that core id when its FoxService description has a
 * non-empty sysTag, and under root otherwise. removeConfig takes those top-level nodes out again.
 */
package com.cydalia.access;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class FoxConfiguration extends AbstractModelObject {
	
	/**
	 * Mirrors root's child list; it is reassigned inside each "config" event so that the event
	 * carries the current list.
	 */
	private List<FoxNode> config;
	private FoxNode root = new FoxNode("root", "root", "root", "root", new LinkedList<FoxNode>(), null, null, null, null, null, null);
	
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());
	private FoxService foxService;
	
	public FoxConfiguration(FoxService foxService) {
		this.config = root.getFoxNodes();
		this.foxService = foxService;
	}

	public List<FoxNode> getConfig() {
		return root.getFoxNodes();
	}

	/**
	 * A null list with core 0 clears root's children; with another core id and no matching
	 * controller, the tree stays unchanged but the event still fires.
	 */
	public void setConfig(List<FoxNode> config, int coreId) {
		if (coreId == 0) {
			root.setFoxNodes(config);
		} else {
			mergeConfig(config, coreId);
		}
		firePropertyChange("config", null, this.config = root.getFoxNodes());	
	}
	
	public FoxNode getRoot() {
		return root;
	}
	
	/**
	 * A pos of -1 also fires "foxNodes"; any other pos makes listeners see the child list set to
	 * null and then back to the same list object, which now holds the inserted node.
	 */
	public void addFoxNode(FoxNode foxNode, int pos) {
		logger.trace("addFoxNode: {}, id:{} to ROOT", foxNode.getName(), foxNode.getId());
		root.addFoxNode(foxNode, pos);
		firePropertyChange("config", null, this.config = root.getFoxNodes());
		if (pos == -1) {
			firePropertyChange("foxNodes", null, this.config = root.getFoxNodes());
		} else {
			List<FoxNode> old = this.config = root.getFoxNodes();
			setConfig(null, 0);
			setConfig(old, 0);
		}
	}
	
	public void removeFoxNode(FoxNode foxNode) {
		logger.trace("removeFoxNode: {}, id:{} in ROOT", foxNode.getName(), foxNode.getId());
		root.removeFoxNode(foxNode);
		firePropertyChange("config", null, this.config = root.getFoxNodes());	
	}

	/**
	 * Takes out what mergeConfig put in for coreId: its nodes under root and under its controller.
	 */
	public void removeConfig(int coreId) {
		// Looked up before anything is removed; with no matching controller only root is scanned.
		// For coreId 3, direct children of root and of the controller with localid "3" that have
		// core id 3 are dropped, and deeper nodes go with their parent.
		FoxNode friendC = getFriendController(root, coreId);
		for (FoxNode parent : new FoxNode[] { root, friendC }) {
			if (parent != null && parent.getFoxNodes() != null) {
				// Iterates a copy because removeFoxNode changes the list being walked.
				for (FoxNode node : new ArrayList<FoxNode>(parent.getFoxNodes())) {
					if (node.getCoreId() == coreId) parent.removeFoxNode(node);
				}
			}
		}
		firePropertyChange("config", null, this.config = root.getFoxNodes());
	}

	/**
	 * Returns before setCoreIds when no controller exists, so the incoming nodes then keep their
	 * ids.
	 */
	private void mergeConfig(List<FoxNode> newConfig, int coreId) {
		FoxNode friendC = getFriendController(root, coreId);
		if (friendC == null) {
			System.out.println("FriendController not found!");
			return;
		}
		setCoreIds(newConfig, coreId);
		if (newConfig != null) {
			 for ( FoxNode node : newConfig ) {
				 recursiveMergeNode(node, coreId, root, friendC);
			  }
		}
	}

	private void addFoxNode(FoxNode parent, FoxNode node) {
		List<FoxNode> nodes = parent.getFoxNodes();
		if (nodes == null) {
			nodes = new ArrayList<FoxNode>();
			parent.setFoxNodes(nodes);
		}
		// fires on the parent, so a tree that shows it already gets the new child too
		parent.addFoxNode(node, -1);
		
	}

	private void recursiveMergeNode(FoxNode node, int coreId, FoxNode configParent, FoxNode friendCtrl) {
		System.out.println("coreId:"+node.getCoreId());
		System.out.println("addNode:" + node.getName() + "(" + node.getId()+ "@"+coreId+") TO "+ configParent.getName() + " (" + configParent.getId() + ")");
		FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
		if (nd != null && nd.getSysTag() != null && !nd.getSysTag().isEmpty()) {
			System.out.println("addToFriendCtrl:" + friendCtrl + ", nodeToAdd:" + node);
			// Node with systag - add node to friend Controller
			addFoxNode(friendCtrl, node);
			
		} else {
			addFoxNode(configParent, node);
			configParent = node;
		}
		
	}

	/**
	 * The first child with the same descId and name whose description has the container flag ends
	 * the search: it is returned if hasSameRoots accepts it, else null; matches without the flag
	 * are passed over.
	 */
	private FoxNode getSibling(FoxNode node, FoxNode configParent) {
		if (configParent == null || configParent.getFoxNodes() == null) return null;
		for (FoxNode n : configParent.getFoxNodes()) {
			System.out.println("parent:"+ n.getParent() + ", " + configParent.getParent() + " coreId:" + n.getCoreId()+ ", " + configParent.getCoreId());
			if (node.getDescId().equals(n.getDescId())&& node.getName().equals(n.getName())) {
				FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
				if (nd != null && (nd.getFlags() & Common.FLAGNDESC_CONTAINER) > 0) {
					if (hasSameRoots(n, node)) return n; else return null;
				}
			}
		}
		return null;
	}

	/**
	 * Steps both nodes up their parent chains together; a level where descId and name both differ
	 * fails the test when that level's description is missing or has the container flag, while a
	 * differing non-container level is passed over.
	 */
	private boolean hasSameRoots(FoxNode node1, FoxNode node2) {
		while (node1 != null && node2 != null) {
			node1 = node1.getParent();
			node2 = node2.getParent();
			if (!node1.getDescId().equals(node2.getDescId())&&!node1.getName().equals(node2.getName())) {
				FoxNodeDesc nd = foxService.getFoxNodeDescById(node1.getDescId());
				if (nd == null || (nd != null && (nd.getFlags() & Common.FLAGNDESC_CONTAINER) > 0)) {
					return false;
				}
			}
		}
		System.out.println("HasSameRootS!");
		return true;
	}

	/**
	 * Depth-first search for the first "fox.controller" node whose "localid" property, parsed as
	 * an int, equals coreId; e.g. localid "2" matches coreId 2, and a non-numeric localid throws
	 * NumberFormatException.
	 */
	private FoxNode getFriendController(FoxNode foxNode, int coreId) {
		if ("fox.controller".equals(foxNode.getDescId())) {
			String id = (String)foxNode.getPropertyValues().get("localid");
			System.out.println("id:" + id);
			if (id != null) {
				int iId = Integer.parseInt(id);
				if (coreId == iId) return foxNode;
			}
		
		}
		if (foxNode.getFoxNodes() != null) {
			for (FoxNode n : foxNode.getFoxNodes()) {
				FoxNode n1 = getFriendController(n, coreId);
				if (n1 != null) return n1;
			}
		}
		return null;
	}

	/**
	 * Covers the whole subtree, so node "n5" and its descendants under core 3 become "n5@3" and so
	 * on; a second call on the same nodes would append another suffix.
	 */
	private void setCoreIds(List<FoxNode> nodes, int coreId) {
		if (nodes != null) {
		for (FoxNode node : nodes) {
			node.setId(node.getId() + "@" + coreId); 
			node.setCoreId(coreId);
			setCoreIds(node.getFoxNodes(), coreId);
		}
		}
		
	}

}
