/*
 * Holds the root list of file entries for a browsed file tree. Callers can replace that root list
 * or attach a loaded child list to a directory. Directory lookup splits a slash path into a parent
 * path and a last segment, then searches the tree depth-first with the recursive finder.
 */
package com.cydalia.foxcfgr.filemgr;

import java.util.List;

/**
 * Container: instantiates filesystem objects for FS content shown by configurator
 *
 */
public class FileEntriesContainer {
    private List<FileEntry> entries;

    public FileEntriesContainer() {
    }

    public List<FileEntry> getFileEntries() {
        return entries;
    }

    public void setFiles(List<FileEntry> entries, String path) {
        if (path == null || path.isEmpty())  // list for root renewed
            this.entries = entries;
        else {  // set dir content for path
            FileEntry fe = getFileEntryDir(path); // get dir
            if (fe != null)
                fe.setFiles(entries);
            else
                System.out.println("No directory found on path:"+path);
        }
    }

    public FileEntry getFileEntry(String path, String name) {
        return getFileEntry(entries, path, name);
    }


    /**
     * Depth-first search: an entry whose path equals the target is matched by name but not
     * descended into. Any other entry with children is searched recursively, and the first hit is
     * returned.
     */
    private FileEntry getFileEntry(List<FileEntry> entries, String path, String name) {

        for (FileEntry e: entries) {
            if (e.getPath().equals(path)) {
                if (e.getName().equals(name))
                    return e;
            } else if (e.getFiles() != null) {
                FileEntry fe = getFileEntry(e.getFiles(),path,name);
                if (fe != null)
                    return fe;
            }
        }
        return null;
    }

    public FileEntry getFileEntryDir(String path) {
        if (path == null || path.isEmpty())
            return null;

        // Example: "a/b/c/" trims to "a/b/c" and splits at the last slash into path "a/b" and dir
        // "c". "docs" has no slash, giving path "" and dir "docs". A slash at index 0, as in
        // "/docs", also takes the else branch.
        if (path.endsWith("/"))
            path = path.substring(0,path.length()-1);
        int i = path.lastIndexOf("/");
        String dir;
        if (i > 0) {
            dir = path.substring(i+1);
            path = path.substring(0,i);
        } else {
            dir = path;
            path = "";
        }
        System.out.println("search DIR in path="+path+", dir="+dir);
        return getFileEntry(entries,path,dir);
    }
}
