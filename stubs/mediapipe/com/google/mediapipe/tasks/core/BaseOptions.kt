// Stand-in for MediaPipe's task options (no registry serves MediaPipe's universal embedder):
// only what VisualEngine calls. See README, "Stand-ins".
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU, NPU }

class BaseOptions private constructor(val modelAssetPath: String) {
    class Builder {
        private var path = ""
        fun setModelAssetPath(value: String) = apply { path = value }
        fun build() = BaseOptions(path)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
