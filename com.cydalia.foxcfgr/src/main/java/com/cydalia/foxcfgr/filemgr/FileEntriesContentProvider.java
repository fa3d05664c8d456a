/*
 * Supplies a JFace tree viewer with file entries. The container is the viewer input, and its root
 * list gives the top elements; each directory entry gives its loaded child list. Parents are not
 * tracked, so getParent yields null.
 */
package com.cydalia.foxcfgr.filemgr;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provider for displayed file tree
 *
 */
public class FileEntriesContentProvider implements ITreeContentProvider {
    @Override
    public void dispose() { }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

    @Override
    public Object[] getElements(Object inputElement) {
        //elements of root
        if( inputElement instanceof FileEntriesContainer )   {
            FileEntriesContainer rootElm = (FileEntriesContainer) inputElement;
            // An empty or unset root list yields an empty array rather than null, so the viewer
            // shows an empty tree.
            if (rootElm.getFileEntries() != null && rootElm.getFileEntries().size() > 0)
                return rootElm.getFileEntries().toArray();
            return new FileEntry[0];
        }
        return null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        //elements of a directory
        if(parentElement instanceof FileEntry)   {
            FileEntry fileParent = (FileEntry) parentElement;
            if (fileParent.getFiles() != null && fileParent.getFiles().size() > 0)
                return fileParent.getFiles().toArray();
        }
        return null;
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        //directory included?
        if(element instanceof FileEntry)   {
            FileEntry dir = (FileEntry) element;
            // Only directories with a loaded, non-empty child list report children, so a directory
            // whose content has not been set shows no expand control.
            if (dir.isDirectory() && dir.getFiles() != null && dir.getFiles().size() > 0)
                return true;
            else
                return false;
        }
        return false;
    }

}
