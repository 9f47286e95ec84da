package tech.solnovia

import java.util.UUID
import kotlin.time.Duration

/** A copy-on-write map, swapped whole by compare-and-set, so a snapshot never changes under its reader. */
class CasMap<K, V> {
    private val ref = java.util.concurrent.atomic.AtomicReference(emptyMap<K, V>())

    fun snapshot(): Map<K, V> = ref.get()

    fun set(key: K, value: V) = update { it + (key to value) }

    fun remove(key: K) = update { it - key }

    private inline fun update(change: (Map<K, V>) -> Map<K, V>) {
        while (true) {
            val old = ref.get()
            if (ref.compareAndSet(old, change(old))) return
        }
    }

    companion object {
        fun <K, V> forCache() = CasMap<K, V>()
    }
}

/** The value stored under [key] with its load time, loaded again once it is [ttl] old or [ignoreCache] is set. */
suspend fun <K, V> CasMap<K, Pair<V, Long>>.getOrPutExpiring(
    key: K,
    ttl: Duration,
    currentTimeMillis: () -> Long,
    ignoreCache: Boolean = false,
    load: suspend () -> V,
): V {
    snapshot()[key]?.takeIf { !ignoreCache && currentTimeMillis() - it.second < ttl.inWholeMilliseconds }?.let { return it.first }
    return load().also { set(key, it to currentTimeMillis()) }
}

fun uuid(): String = UUID.randomUUID().toString()

class AtomicReference<T>(@Volatile var value: T)
