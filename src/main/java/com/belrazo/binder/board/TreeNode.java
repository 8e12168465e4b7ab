package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * TreeNode is a generic wrapper to build up a tree out of protobuf messages.
 * 
 */
public class TreeNode {
	private List<TreeNode> children = null;

	/**
	 * Create a tree node.
	 */
	public TreeNode() {
		// Created here so that add, clear and get never see a null list.
		this.children = new ArrayList<TreeNode>();
	}

	/**
	 * Clear all child tree nodes.
	 */
	public void clearChildren() {
		this.children.clear();
	}

	/**
	 * Add a descendant to the tree.
	 * 
	 * @param child
	 *            a tree node.
	 */
	public void addChild(TreeNode child) {
		this.children.add(child);
	}

	/**
	 * @return list of child tree nodes.
	 */
	public List<TreeNode> getChildren() {
		// The live list, not a copy; changes by callers alter this node.
		return this.children;
	}

}
