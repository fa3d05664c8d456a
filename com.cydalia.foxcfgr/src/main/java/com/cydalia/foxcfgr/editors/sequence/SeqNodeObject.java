/*
 * Sequence row for a node together with its key and command entry.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

/**
 * Node object
 */
public class SeqNodeObject extends SeqObject {
	public FoxNode node;
	public String key;
	public FoxCmdEntry cmdEntry;
}
