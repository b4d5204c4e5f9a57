/*
 * Maps an image string to another string, and create wraps any lambda in a private implementation
 * whose transform just calls it.
 */
package feed

fun interface ImageTransformer {
    fun transform(image: String): String

    companion object ImageTransformerFactory {
        fun create(cb: (String) -> String): ImageTransformer = CallbackImageTransformer(cb)

        private class CallbackImageTransformer(
            private val callback: (String) -> String
        ) : ImageTransformer {
            override fun transform(image: String): String = callback(image)
        }
    }
}
