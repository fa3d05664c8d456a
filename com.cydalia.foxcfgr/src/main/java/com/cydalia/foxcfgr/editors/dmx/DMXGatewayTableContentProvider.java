/*
 * Supplies table rows from an observable list, adding no behavior of its own.
 */
package com.cydalia.foxcfgr.editors.dmx;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class DMXGatewayTableContentProvider extends ObservableListContentProvider {
}
