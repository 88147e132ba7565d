/*
 * Holds static model lists: short ids paired with manifest file names, and candidate models with
 * display names, web links and localized descriptions.
 */
package dev.privalix.phovue

object ModelCatalog {
    /**
     * description holds an Android string resource id, not the text itself.
     */
    data class Candidate(val id: String, val name: String, val description: Int, val url: String)
    val manifests = listOf("4B" to "model-manifest.json", "2B" to "model-2b.json", "Q25-3B" to "model-q25-3b.json", "8B" to "model-8b.json", "EG2" to "embeddinggemma.json", "EG2-NPU" to "embeddinggemma-npu.json", "E5" to "embedding-manifest.json")
    val candidates = listOf(
        Candidate("smol500", "SmolVLM2 500M", R.string.catalog_smol, "https://huggingface.co/HuggingFaceTB/SmolVLM2-500M-Video-Instruct"),
        Candidate("gemma4", "Gemma 3 4B", R.string.catalog_gemma, "https://huggingface.co/google/gemma-3-4b-it"))
}
