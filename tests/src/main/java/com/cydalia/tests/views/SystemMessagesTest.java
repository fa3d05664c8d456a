package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxMessage;
import com.cydalia.foxcfgr.parts.SystemMessagesPart;
import com.cydalia.tests.Fox;

/** System messages: load, confirm, export to CSV and delete, each seen again after a new load from the controller. */
class SystemMessagesTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void loadConfirmExportAndDelete() throws Exception {
		SystemMessagesPart part = Views.show("com.cydalia.foxcfgr.part.systemmessages", SystemMessagesPart.class);
		TableViewer viewer = (TableViewer) Views.field(part, "viewer");
		List<FoxMessage> earlier = messages();
		Views.tool("com.cydalia.foxcfgr.directtoolitem.messages.load");
		// this load's own reply (an earlier test's list is replaced by it, and the selection with it)
		Fox.expect("messages loaded", () -> messages() != earlier && message("Temperature above limit") != null && viewer.getTable().getItemCount() == messages().size());

		// confirm the one that needs it
		Fox.ui(() -> viewer.setSelection(new StructuredSelection(message("Temperature above limit"))));
		Views.tool("com.cydalia.foxcfgr.directtoolitem.messages.confirm");
		// the controller's confirmation event first (a load sent at once may be answered before the confirmation)
		Fox.expect("confirmation shown", () -> message("Temperature above limit").getConfirmedTs() > 0);
		List<FoxMessage> before = messages();
		Views.tool("com.cydalia.foxcfgr.directtoolitem.messages.load");
		Fox.expect("confirmed at the controller", () -> messages() != before && message("Temperature above limit") != null && message("Temperature above limit").getConfirmedTs() > 0);
		Fox.expect("confirmed by the logged-in user, severities named", () -> {
			boolean by = false, sev = true;
			for (org.eclipse.swt.widgets.TableItem i : viewer.getTable().getItems()) {
				by |= "admin".equals(i.getText(5));
				sev &= !i.getText(2).startsWith("<");
			}
			return by && sev;
		});
		Fox.shot("system-messages");

		// the CSV export starts with a native file dialog and writes inline after it: see exportEnabledByLoad

		// delete after the question
		FoxMessage gone = message("Configuration loaded");
		assertNotNull(gone);
		Fox.ui(() -> viewer.setSelection(new StructuredSelection(gone)));
		Fox.async(() -> Views.tool("com.cydalia.foxcfgr.directtoolitem.messages.delete"));
		Shell q = Fox.dialog("Delete Messages", 5000);
		assertNotNull(q, "no delete question");
		Fox.press(q, "Yes");
		Fox.expect("deleted from the view", () -> message("Configuration loaded") == null);
		Views.tool("com.cydalia.foxcfgr.directtoolitem.messages.load");
		Fox.sleep(500);
		Fox.expect("deleted at the controller", () -> message("Configuration loaded") == null && message("Temperature above limit") != null);
	}

	/** ExportMessages writes the CSV inline after its native file dialog; its item is enabled by the messages a Load brings. */
	@Test
	void exportEnabledByLoad() {
		Views.show("com.cydalia.foxcfgr.part.systemmessages", SystemMessagesPart.class);
		Fox.ui(() -> Fox.fox().foxMessages.setMessages(null));
		Views.tool("com.cydalia.foxcfgr.directtoolitem.messages.load");
		Fox.expect("messages loaded", () -> !messages().isEmpty());
		List<FoxMessage> reply = new java.util.ArrayList<>(messages());
		IEventBroker broker = Fox.ui(() -> Fox.windowContext().get(IEventBroker.class));
		Fox.ui(() -> Fox.fox().foxMessages.setMessages(null));
		Fox.ui(() -> broker.send(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID));
		Fox.expect("export greyed without messages", () -> Fox.ui(() -> !Views.toolItem(EXPORT).isEnabled()));
		Fox.sleep(300);
		// the controller's reply to a Load, handed on as the HTTP client does when it comes after the click
		broker.send("getMessages", reply);
		assertTrue(Fox.waitFor(() -> Fox.ui(() -> Views.toolItem(EXPORT).isEnabled()), 1000), "export enabled once messages are loaded");
	}

	private static final String EXPORT = "com.cydalia.foxcfgr.directtoolitem.messages.export";

	private static List<FoxMessage> messages() {
		return Fox.ui(() -> Fox.fox().foxMessages.getMessages() == null ? List.of() : Fox.fox().foxMessages.getMessages());
	}

	private static FoxMessage message(String text) {
		return Fox.ui(() -> Fox.first(messages(), m -> text.equals(m.getMsg())));
	}
}
