/*
 * Holds a scene prompt key with Chinese and English labels; label picks one by a language flag.
 */
package dev.privalix.phovue

data class ScenePrompt(val key:String, val zh:String, val en:String){
    fun label(chinese:Boolean)=if(chinese)zh else en
}
