/*
 * Feeds the messages table from an observable list, using the inherited JFace behaviour unchanged.
 */
package com.cydalia.foxcfgr.messages;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class MsgTableContentProvider extends ObservableListContentProvider {
	
}
