/*
 * Viewer filter that keeps entries whose name contains the filter text. It always keeps
 * directories, so matching files below them stay reachable.
 */
package com.cydalia.foxcfgr.filemgr;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * filter to display only matching lines
 *
 */
public class FileFilter extends ViewerFilter {
    private String filterText = null;

    public FileFilter() {
        super();
    }

    /**
     * Null and empty text both clear the filter, so select then accepts every element.
     */
    public void setFilterText(String filterText) {
        if (filterText == null || filterText.isEmpty())
            this.filterText = null;
        else
            this.filterText = filterText;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        //instance of bean
        if (filterText == null)
            return true;
        if(element instanceof FileEntry)   {
            FileEntry bean = (FileEntry) element;

            if (bean.isDirectory()) {
                return true;
            }
            // The match is a case-sensitive substring test: text "log" keeps "syslog.txt" but not
            // "Log.txt".
            if (bean.getName() != null && bean.getName().contains(filterText))
                return true;
        }
        return false;
    }

  }
