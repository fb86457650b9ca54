/*
 * Keeps a local copy of the API's credentials and admin credentials in two SingleTypeCache
 * instances, one per DTO type. load fills both by calling Any2AnyApi's list endpoints, credentials
 * first, so if the admin call fails the credential cache has already been reloaded. All other
 * members route straight to the cache of the matching type.
 */
package z9.drivers.any2any.api

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * Returns the id of either DTO type, and throws IllegalArgumentException naming the class for any
 * other object.
 */
internal fun Any.getId() = when (val o = this) {
    is ApiCredentialDto -> o.id
    is ApiAdminCredentialDto -> o.id
    else -> throw IllegalArgumentException(o.javaClass.toString())
}

class Any2AnyApiCache {

    private val singleTypeCache_ApiCredentialDto = SingleTypeCache<ApiCredentialDto>()
    private val singleTypeCache_ApiAdminCredentialDto = SingleTypeCache<ApiAdminCredentialDto>()

    /**
     * Needs a reachable API, since any exception from either GET propagates to the caller.
     */
    fun load(api: Any2AnyApi, customerId: String) {
        singleTypeCache_ApiCredentialDto.load(api.getCredentials(customerId))
        singleTypeCache_ApiAdminCredentialDto.load(api.getAdminCredentials(customerId))
    }

    val allApiCredentialDto get() = singleTypeCache_ApiCredentialDto.getAll()

    fun getApiCredentialDto(id: String) = singleTypeCache_ApiCredentialDto.get(id)

    fun createApiCredentialDto(o: ApiCredentialDto) {
        singleTypeCache_ApiCredentialDto.create(o)
    }

    fun updateApiCredentialDto(o: ApiCredentialDto) = singleTypeCache_ApiCredentialDto.update(o)

    fun deleteApiCredentialDto(id: String) {
        singleTypeCache_ApiCredentialDto.delete(id)
    }

    val allApiAdminCredentialDto get() = singleTypeCache_ApiAdminCredentialDto.getAll()

    fun getApiAdminCredentialDto(id: String) = singleTypeCache_ApiAdminCredentialDto.get(id)

    fun createApiAdminCredentialDto(o: ApiAdminCredentialDto) {
        singleTypeCache_ApiAdminCredentialDto.create(o)
    }

    fun updateApiAdminCredentialDto(o: ApiAdminCredentialDto) = singleTypeCache_ApiAdminCredentialDto.update(o)

    fun deleteApiAdminCredentialDto(id: String) {
        singleTypeCache_ApiAdminCredentialDto.delete(id)
    }

}

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Any2AnyApiCache::class.java, "z9.drivers.any2any.api", "Any2AnyApiCache")
