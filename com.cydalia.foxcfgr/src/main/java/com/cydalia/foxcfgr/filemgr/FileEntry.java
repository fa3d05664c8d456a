package com.cydalia.foxcfgr.filemgr;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or directory on the controller: JSON {"name","size":l,"date":l,"dir":bool}. path is the
 * directory that holds it ("" for the root), files the loaded children of a directory (empty until
 * listed).
 */
public class FileEntry {
    private String name;
    private String path;
    private long size;
    private long date;
    private boolean directory;
    private List<FileEntry> files = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public List<FileEntry> getFiles() {
        return files;
    }

    public void setFiles(List<FileEntry> files) {
        this.files = files;
    }

    /**
     * Full path of this entry, the form FileEntriesContainer.getFileEntryDir splits again: name
     * "net" in path "etc" gives "etc/net", and "etc" in the root gives "etc".
     */
    public String getPathName() {
        if (path == null || path.isEmpty()) {
            return name;
        }
        if (path.endsWith("/")) {
            return path + name;
        }
        return path + "/" + name;
    }
}
