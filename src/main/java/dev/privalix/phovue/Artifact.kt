/*
 * Describes one artifact by name, byte size, SHA-256 and URL.
 */
package dev.privalix.phovue

data class Artifact(val name:String,val bytes:Long,val sha256:String,val url:String)
