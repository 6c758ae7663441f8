package com.media.audio;

/**
 * Only the type of a field of SongEditActivity that is never given a value.
 */
public class AudioSource {
}
