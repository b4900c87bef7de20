package com.brameno.mobilelegendsoundboard;

/**
 * The interface AudioCacheService implements. The screens keep a field of this type, but no
 * member is called through it.
 */
public interface AudioCacheApi {
}
