/*
 * Holds a picture's file path, fixed at creation, and its selection count, which MyApplication
 * raises and lowers.
 */
package com.ralviria.foldergallery.data;

/**
 * A picture of an album. selectionCount is how many entries of the selection hold it.
 */
public class ImageItem {
    public final String path;
    public int selectionCount;

    public ImageItem(String path) {
        this.path = path;
    }

    public void setSelectionCount(int selectionCount) {
        this.selectionCount = selectionCount;
    }
}
