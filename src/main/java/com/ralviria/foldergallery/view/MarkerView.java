package com.ralviria.foldergallery.view;

/**
 * Only the type of a field of SongEditActivity that is never given a value.
 */
public class MarkerView {
}
