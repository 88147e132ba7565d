/*
 * Pairs a scene prompt with a media item id and their similarity score.
 */
package dev.privalix.phovue

data class SupportedPrompt(val prompt:ScenePrompt,val mediaId:Long,val similarity:Double)
