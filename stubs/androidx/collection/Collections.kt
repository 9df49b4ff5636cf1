// Stand-in for androidx.collection ArrayMap / ArraySet: the platform android.util classes (final
// there, so named here by type aliases).
package androidx.collection

typealias ArrayMap<K, V> = android.util.ArrayMap<K, V>

typealias ArraySet<E> = android.util.ArraySet<E>
