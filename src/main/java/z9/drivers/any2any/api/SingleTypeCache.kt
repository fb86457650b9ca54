/*
 * Holds one entity type in memory as an ordered list for getAll and a HashMap keyed by getId() for
 * lookups; load replaces both, and create, update and delete keep them in step.
 */
package z9.drivers.any2any.api

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal class SingleTypeCache <T>(
	) {
	private val list = mutableListOf<T>()
	private val map = HashMap<String, T>()

	fun load(all: List<T>) {
		list.clear()
		list.addAll(all)
		map.clear()
		all.forEach {
			// With duplicate keys, the map keeps the last element while the list keeps all of
			// them.
			map[(it as Any).getId()] = it
		}
	}

	fun getAll() : List<T> {
		return list
	}

	operator fun get(id: String) : T? {
		return map[id]
	}

	fun create(o: T) {
		// There is no duplicate check, so an existing id gets a second list entry.
		list.add(o)
		val id = (o as Any).getId()
		map[id] = o
		logger.info("Cache: created id=$id: $o")
	}

	fun update(o: T) : Boolean {
		var found = false
		val id = (o as Any).getId()
		for (i in 0 until list.size) {
			val o2 = list[i]
			if ((o2 as Any).getId() == id) {
				list[i] = o
				found = true
				break
			}
		}
		if (found) {
			map[id] = o
		}
		return found
	}

	fun delete(id: String) {
		map.remove(id)

		var foundAtIndex : Int? = null
		for (i in 0 until list.size) {
			val o = list[i]
			if ((o as Any).getId() == id) {
				foundAtIndex = i
				break
			}
		}
		if (foundAtIndex != null) {
			list.removeAt(foundAtIndex)
		}
	}
}

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(SingleTypeCache::class.java, "z9.drivers.any2any.api", "SingleTypeCache")
