/*
 * Describes a model by id, revision and artifacts; bytes sums the artifact sizes.
 */
package dev.privalix.phovue

data class ModelSpec(val id: String, val revision: String, val files: List<Artifact>, val displayName: String = "Qwen3-VL $id") {
    val bytes: Long get() = files.sumOf { it.bytes }
}
