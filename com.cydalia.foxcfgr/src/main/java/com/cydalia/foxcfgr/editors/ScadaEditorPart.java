/*
 * Builds an editor part that shows the server's SCADA web page. It takes a base URL from the login
 * data, appends "scada", and shows that address in a read-only text field and in an embedded
 * browser. Three buttons copy the address to the clipboard, open it in the system browser, or
 * reload the embedded browser. All three listeners capture the same final address, so the address
 * is fixed once the controls are created.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ScadaEditorPart extends AbstractEditor {

	@PostConstruct
	public void createControls(Composite parent) {
		String urlBase;
		if (foxService.getLoginData().getPublicHost() != null
				&& !foxService.getLoginData().getPublicHost().isEmpty()) {
			urlBase = "http://" + foxService.getLoginData().getPublicHost() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			urlBase = foxService.getLoginData().getUrlBase();
		}
		// No slash is added here, so the configured base has to end with one for the path to come
		// out as ".../scada".
		String drawURL = urlBase + "scada"; //$NON-NLS-1$

		// main bench
		Composite drawContainer = new Composite(parent, SWT.FILL);
		// The five columns are the label, the text field and three buttons. The browser below
		// spans all five.
		drawContainer.setLayout(new GridLayout(5, false));
		Label urlDrawLabel = new Label(drawContainer, SWT.NONE);
		urlDrawLabel.setText(Loc.get("url") + " :"); //$NON-NLS-1$ //$NON-NLS-2$
		urlDrawLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		Text urlDrawText = new Text(drawContainer, SWT.READ_ONLY | SWT.BORDER);
		urlDrawText.setText(drawURL);
		urlDrawText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// The button is created here to keep its column position. Its listener is attached further
		// down, once the browser it refreshes exists.
		final ImageButton refreshDrawButton = new ImageButton(drawContainer, "Refresh", Loc.get("refresh")); //$NON-NLS-1$ //$NON-NLS-2$
		final ImageButton copyDrawButton = new ImageButton(drawContainer, "cmd_Copy.gif", Loc.get("copy_url")); //$NON-NLS-1$ //$NON-NLS-2$
		copyDrawButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A clipboard is created for each click and disposed right after setContents to
				// free its native handle.
				Clipboard clipboard = new Clipboard(copyDrawButton.getDisplay());
				String textData = drawURL;
				String rtfData = "{\\rtf1\\b\\i " + drawURL + "}"; //$NON-NLS-1$ //$NON-NLS-2$
				TextTransfer textTransfer = TextTransfer.getInstance();
				RTFTransfer rtfTransfer = RTFTransfer.getInstance();
				// The two arrays pair by index, so transfers[i] describes data[i]. The RTF variant
				// wraps the address in bold italic.
				Transfer[] transfers = new Transfer[] { textTransfer, rtfTransfer };
				Object[] data = new Object[] { textData, rtfData };
				clipboard.setContents(data, transfers);
				clipboard.dispose();
				super.mouseDown(e);
			}
		});
		ImageButton openOnlineDrawButton = new ImageButton(drawContainer, "online", Loc.get("open_in_browser")); //$NON-NLS-1$ //$NON-NLS-2$
		openOnlineDrawButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				Program.launch(drawURL);
				super.mouseDown(e);
			}
		});

		final Browser drawBrowser = new Browser(drawContainer, SWT.NONE);
		drawBrowser.setUrl(drawURL);
		// The browser spans all five columns and takes all the spare width and height.
		drawBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		refreshDrawButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				drawBrowser.refresh();
				super.mouseDown(e);
			}
		});
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Nothing is released here; the widgets are children of the parent composite and are disposed
	 * with it.
	 */
	@Override
	public void dispose() {
	}
}
