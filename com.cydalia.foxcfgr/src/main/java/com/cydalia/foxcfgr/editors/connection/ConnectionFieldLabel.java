/*
 * Draw2d label that keeps a reference to the ConnectionField it belongs to, so a label found on
 * screen leads back to its field; that reference may be null.
 */
package com.cydalia.foxcfgr.editors.connection;

import org.eclipse.draw2d.Label;

public class ConnectionFieldLabel extends Label {

	private ConnectionField conField;

	public ConnectionFieldLabel(final ConnectionField conField, String name) {
		super(name);
		this.conField = conField;
	}

	public ConnectionField getConnectionField() {
		return this.conField;
	}
}
