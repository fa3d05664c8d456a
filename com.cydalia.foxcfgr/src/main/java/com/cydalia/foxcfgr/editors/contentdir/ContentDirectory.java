/*
 * Holds the Content tree for one FoxNode. request sends the "browseid" command with argument "0"
 * to that node through FoxService. It does not fill content itself; content starts empty and is
 * replaced through setContent.
 */
package com.cydalia.foxcfgr.editors.contentdir;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

public class ContentDirectory {
	
	private Content content;
    private FoxService foxService;
    private FoxNode node;
    
    public ContentDirectory(FoxService foxService, FoxNode node) {
    	content = new Content();
        this.foxService = foxService;
        this.node = node;
    }
	
    public void request() {
    	foxService.sendCmd(new String[] { node.getId() },
    				"browseid", "0");
    }
 
    public Content getContent() {
        return content;
    }
 
    public void setContent(Content content) {
        this.content = content;
    }
}
