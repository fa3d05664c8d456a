package com.cydalia.foxcfgr.editors.beckhoff;

import com.cydalia.access.FoxNode;

/**
 * Data transfer object to configure the beckhoff dialog
 */
public class ConfigObject {

    /** node or null if it has to be created */
    public FoxNode node;
    /** scanned bus terminal code, not shown if not greater than 0 */
    public int scanned;
    public boolean match;
}
