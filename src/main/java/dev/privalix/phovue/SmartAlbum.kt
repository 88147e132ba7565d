/*
 * Pairs an integer label with the media items grouped under it.
 */
package dev.privalix.phovue

data class SmartAlbum(val label:Int,val media:List<Media>)
