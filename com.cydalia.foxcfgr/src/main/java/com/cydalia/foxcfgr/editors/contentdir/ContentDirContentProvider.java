/*
 * A JFace tree content provider over a ContentDirectory or a Content tree. A directory yields the
 * children of its root Content, and a Content yields its own contents. Any other object yields
 * null from getElements and getChildren, and false from hasChildren. The provider keeps no state,
 * so dispose and inputChanged do nothing.
 */
package com.cydalia.foxcfgr.editors.contentdir;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ContentDirContentProvider implements ITreeContentProvider {

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
    	// getElements and getChildren share the same logic, so the top level and nested levels are
    	// expanded alike.
    	if ( inputElement instanceof ContentDirectory ) {
            ContentDirectory contentDir = (ContentDirectory)inputElement;
            return contentDir.getContent().getContents().toArray();
        }
        else if ( inputElement instanceof Content ) {
            Content contents = (Content)inputElement;
            return contents.getContents().toArray();
        }
        return null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
    	if ( parentElement instanceof ContentDirectory ) {
            return ((ContentDirectory)parentElement).getContent().getContents().toArray();
        }
        else if ( parentElement instanceof Content ) {
            return ((Content)parentElement).getContents().toArray();
        }
        return null;
    }

    @Override
    public Object getParent(Object element) {
            // Always null, so the viewer cannot walk up from an element to its parent.
            return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Matches getChildren: true only when the contents list is non-empty.
        if ( element instanceof ContentDirectory ) {
            if ( ((ContentDirectory)element).getContent().getContents().size() > 0 )
            {
                return true;
            }
            return false;
        }
        else if ( element instanceof Content ) {
            if ( ((Content)element).getContents().size() > 0 )
            {
                return true;
            }
            return false;
        }
        return false;
    }
}
