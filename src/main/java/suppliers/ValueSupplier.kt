package suppliers

/** Gives a value when asked (RxJava's Callable as its scheduler hooks take it). */
fun interface ValueSupplier<T> {
    fun get(): T
}
