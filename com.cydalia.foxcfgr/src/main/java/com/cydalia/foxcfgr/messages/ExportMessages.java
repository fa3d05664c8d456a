/*
 * Exports the FoxService message list to a UTF-8, semicolon-separated CSV file chosen in a save
 * dialog. execute writes a header line and then one line per message, each with twelve columns in
 * the same order. Errors while opening or writing the file are printed and shown in an error box.
 * canExecute enables the command only when at least one message exists.
 */
package com.cydalia.foxcfgr.messages;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxMessage;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ExportMessages {
	@Execute
	public void execute(FoxService foxService, Shell shell) {
		FileDialog dialog = new FileDialog (shell, SWT.SAVE);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
		Date date = new Date();
		// The proposed name is system_messages_ plus the current time in MMM-dd-yyyy_HHmm, with a
		// .csv extension.
		dialog.setFileName("system_messages_"+sdf.format(date)+".csv");
		String res = dialog.open();
		System.out.println("Export system messages:"+dialog.getFileName()+" path:"+dialog.getFilterPath()+", result:"+res);
		File file;
		
		// A null result means the dialog was cancelled, so nothing is written.
		if(res!=null){
			// Both readable timestamp columns use the day.month.year hour:minute:second pattern.
			sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			file = new File(res);
			Writer out = null;
			try {
				// The file is created or overwritten and written through a buffer.
				out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
				// Fields are written unquoted, except a message text holding the delimiter, a quote or a
				// line break, which is quoted; each row must keep the header's column order.
				String delim = ";";
				
				//write header
				StringBuffer sb = new StringBuffer();
				sb.append("id");
				sb.append(delim);
				sb.append("Timestamp");
				sb.append(delim);
				sb.append("Formatted ts");
				sb.append(delim);
				sb.append("Severity");
				sb.append(delim);
				sb.append("Message");
				sb.append(delim);
				sb.append("NeedAck");
				sb.append(delim);
				sb.append("Confirmed ts");
				sb.append(delim);
				sb.append("Confirmed formatted ts");
				sb.append(delim);
				sb.append("Confirmed by");
				sb.append(delim);
				sb.append("Confirmed userId");
				sb.append(delim);
				sb.append("Assigned object name");
				sb.append(delim);
				sb.append("Assigned object id");
				// Every line ends with a bare \n whatever the platform.
				sb.append("\n");
				out.write(sb.toString());
				
				//write data
				List<FoxMessage> msgs = foxService.foxMessages.getMessages();
				// Rows follow the list's order, and each row is built in its own buffer and
				// written at once.
				for(FoxMessage msg:msgs) {
					sb = new StringBuffer();
					sb.append(msg.getId());
					sb.append(delim);
					sb.append(msg.getTimestamp());
					sb.append(delim);
					sb.append(sdf.format(msg.getTimestamp()));
					sb.append(delim);
					sb.append(msg.getSeverity());
					sb.append(delim);
					String text = String.valueOf(msg.getMsg());
					// The text a;b becomes "a;b", and say "hi" becomes "say ""hi""", with the
					// inner quotes doubled.
					sb.append(text.matches("(?s).*[;\"\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
					sb.append(delim);
					// NeedAck is written as YES or NO.
					sb.append(msg.isNeedAck()?"YES":"NO");
					sb.append(delim);
					// If the confirmed timestamp is 0 or less, both confirmed timestamp columns
					// stay empty but keep their delimiters.
					if(msg.getConfirmedTs()>0) sb.append(msg.getConfirmedTs());
					sb.append(delim);
					if(msg.getConfirmedTs()>0) sb.append(sdf.format(msg.getConfirmedTs()));
					sb.append(delim);
					// Confirmed by holds the name of the node with the confirming user's id. An
					// unknown id leaves the name empty, while the next column still gets the id.
					if(msg.getConfirmedUserId()!=null) {
						FoxNode fn = foxService.getFoxNodeById(msg.getConfirmedUserId());
						if(fn!=null) sb.append(fn.getName());
					}
					sb.append(delim);
					if(msg.getConfirmedUserId()!=null) sb.append(msg.getConfirmedUserId());
					sb.append(delim);
					// The assigned object name is looked up the same way from the message's node
					// id.
					if(msg.getNodeId()!=null) {
						FoxNode fn = foxService.getFoxNodeById(msg.getNodeId());
						if(fn!=null) sb.append(fn.getName());
					}
					sb.append(delim);
					if(msg.getNodeId()!=null) sb.append(msg.getNodeId());
					sb.append("\n");
					out.write(sb.toString());
				}
				
				// Closing here flushes the buffer; closing again in finally has no further effect
				// on a writer that is already closed.
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showError(shell, e);
			} catch (IOException e) {
				e.printStackTrace();
				showError(shell, e);
			} finally {
				if(out!=null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Shows the exception's message in a modal error box titled after the export.
	 */
	private static void showError(Shell shell, Exception e) {
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setText("Export system messages");
		box.setMessage("Export failed: " + e.getMessage());
		box.open();
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		List<FoxMessage> msgs = foxService.foxMessages.getMessages();
		if(msgs!=null && msgs.size()>0){
			return true;
		}else{
			return false;
		}
	}
}
