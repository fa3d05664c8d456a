/*
 * Prints diagnostics. Execution counts all nodes under the configuration root and prints the count
 * and the model lookups to standard output. It then finds the "loginstatus" element in the
 * application model, sets the text of its tool item and enables it. The private helpers walk the
 * tree viewer's input to print node names, return the first top-level id or build an add-request
 * string.
 */
package com.cydalia.foxcfgr.handlers;

import ch.qos.logback.classic.Logger;

import com.cydalia.access.FoxConfiguration;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.LoggerFactory;

public class TestHandler {
	
	private int cnt = 1;
	
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	@Inject
	private EModelService modelService;
	
	@Execute
	public void execute(TreeViewer viewer, MApplication app, FoxService foxService ) {
		
		// This local cnt shadows the field, so the counter that test2 advances is not changed
		// here.
		int cnt = foxService.countFoxNodes(foxService.getFoxConf().getRoot());
		System.out.println("nodecount:"+cnt);
		
		System.out.println("modelService:"+modelService);
		
		MUIElement element = modelService.find("com.cydalia.foxcfgr.loginstatus", app);
		System.out.println("element:"+element);
		
		System.out.println("widget:"+element.getWidget());
		
		// The element's widget is cast to a ToolItem, so the element must be rendered as a tool
		// item.
		ToolItem toolItem = (ToolItem) element.getWidget();
		toolItem.setText("ein Test");
		toolItem.setEnabled(true);
		
		
	}
	

	
	private void test2(TreeViewer viewer) {
		ISelection selection = viewer.getSelection();
		
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		
		Object o = structuredSelection.getFirstElement();
		
		if(o instanceof FoxNode) {
			FoxNode node = (FoxNode) o;
			String rootnodeid = node.getId();
			if(rootnodeid != null) {
				try {
					// Reads cnt before incrementing it, so the first call encodes myLight1 and the
					// next call myLight2.
					String addRequest = "add/nodedescid=fox.light,rootnodeid=" + rootnodeid + ","+"name="+URLEncoder.encode("myLight" + cnt++, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		
	}
	
	/**
	 * Prints the first top-level node's name and returns its id; an empty list, or input that is
	 * not a FoxConfiguration, gives null.
	 */
	private String getIdTest(TreeViewer viewer) {
		Object o = viewer.getInput();
		if(o instanceof FoxConfiguration) {
			FoxConfiguration fc = (FoxConfiguration) o;
			List<FoxNode> l = fc.getConfig();
			for (Iterator iterator = l.iterator(); iterator.hasNext();) {
				FoxNode fn = (FoxNode) iterator.next();
				System.out.println(fn.getName());
				return fn.getId();
			}
			
		}
		return null;
	}


	private void test(TreeViewer viewer) {
		
		System.out.println("testhandler:"+viewer.getInput());
		
		Object o = viewer.getInput();
		if(o instanceof FoxConfiguration) {
			FoxConfiguration fc = (FoxConfiguration) o;
			List<FoxNode> l = fc.getConfig();
			for (FoxNode fn : l) {
				System.out.println(fn.getName());
				printNodes(fn, "--");
			}
			
		}
	}
	/**
	 * Each level adds "--" to the prefix, so a child of a top-level node prints as "----" plus its
	 * name. A node named Light1 has its children replaced with three room nodes only after its old
	 * subtree has been printed.
	 */
	private void printNodes(FoxNode node, String space) {
		List<FoxNode> foxNodes = node.getFoxNodes();
		if(foxNodes != null) {
			for (FoxNode n : foxNodes) {
				System.out.println(space+n.getName());
				printNodes(n, "--" + space);
				
				if("Light1".equals(n.getName())) {
					n.setFoxNodes(getMore());
				}
			}
		}
		
	}
	private List<FoxNode> getMore() {
		List<FoxNode> list = new ArrayList<FoxNode>();
		list.add(new FoxNode("test1","", "fox.room"));
		list.add(new FoxNode("test2","", "fox.room"));
		list.add(new FoxNode("test3","", "fox.room"));
		return list;
	}
	
}
