/*
 * Observable model holding the message list. Every change fires a "messages" property change. The
 * add, remove and confirm methods change the list in place, so they pass null as the old value,
 * because old and new would be the same list object.
 */
package com.cydalia.foxcfgr.messages;

import com.cydalia.access.FoxMessage;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class Messages extends AbstractModelObject{
	private  List<FoxMessage> messages = new LinkedList<FoxMessage>();

	public List<FoxMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<FoxMessage> messages) {
		// A null argument is replaced by an empty list, so getMessages never returns null.
		if(messages==null) messages = new LinkedList<FoxMessage>();
		List<FoxMessage> oldMessages = this.messages;
		this.messages = messages;
		firePropertyChange("messages", oldMessages, messages);
	}
	
	public void msgAdded(FoxMessage message) {
		messages.add(message);
		firePropertyChange("messages", null, messages);
	}
	
	public void msgRemoved(FoxMessage message) {
		for(FoxMessage m:messages) {
			// Messages are matched by id. Breaking right after the removal stops the for-each from
			// stepping on through the list it just changed.
			if(m.getId()==message.getId()) {
				messages.remove(m);
				break;
			}
		}
		firePropertyChange("messages", null, messages);
	}
	
	/**
	 * Only the confirmation timestamp and user id are copied onto the stored message with the same
	 * id; the event fires even when no message matches.
	 */
	public void msgConfirmed(FoxMessage message) {
		for(FoxMessage m:messages) {
			if(m.getId()==message.getId()) {
				m.setConfirmedTs(message.getConfirmedTs());
				m.setConfirmedUserId(message.getConfirmedUserId());
				break;
			}
		}
		firePropertyChange("messages", null, messages);
	}
}
