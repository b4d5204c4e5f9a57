package collection

import androidx.collection.SimpleArrayMap

/** AndroidX's SimpleArrayMap (keys and values by index) under the name app.state.ExtendableSavedState keeps its bundles in. */
class IndexedMap<K, V> @JvmOverloads constructor(capacity: Int = 0) : SimpleArrayMap<K, V>(capacity)
