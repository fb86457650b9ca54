/*
 * Converts each API payload and DTO to and from JSON text with a single Jackson ObjectMapper.
 * Writers for single objects are overloads of toJsonStr chosen by argument type. List writers
 * carry a type suffix in their name, since overloads taking List<A> and List<B> would have the
 * same signature after erasure. List readers pass a TypeReference, so elements come back as typed
 * DTOs instead of maps.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Kotlin wrapper for ObjectMapper Java Class
 */
class Any2AnyApiJson {

    private val objectMapper = ObjectMapper()

    init {
        // Properties whose value is null are left out of written JSON, so a null rawData or
        // cardProfile field never appears in a request.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    fun toJsonStr(o: ApiCredentialJsonPayload) = objectMapper.writeValueAsString(o)!!
    /**
     * Every result goes through !!. A JSON document that is just null therefore makes a reader
     * throw NullPointerException instead of returning null.
     */
    fun toApiCredentialJsonPayload(jsonStr: String) = objectMapper.readValue(jsonStr, ApiCredentialJsonPayload::class.java)!!

    fun toJsonStr(o: ApiAdminCredentialJsonPayload) = objectMapper.writeValueAsString(o)!!
    fun toApiAdminCredentialJsonPayload(jsonStr: String) = objectMapper.readValue(jsonStr, ApiAdminCredentialJsonPayload::class.java)!!

    fun toJsonStr(o: ApiCredentialDto) = objectMapper.writeValueAsString(o)!!
    fun toApiCredentialDto(jsonStr: String) = objectMapper.readValue(jsonStr, ApiCredentialDto::class.java)!!

    fun toJsonStr(o: ApiAdminCredentialDto) = objectMapper.writeValueAsString(o)!!
    fun toApiAdminCredentialDto(jsonStr: String) = objectMapper.readValue(jsonStr, ApiAdminCredentialDto::class.java)!!

    fun toJsonStr_ApiCredentialDtoList(o: List<ApiCredentialDto>) = objectMapper.writeValueAsString(o)!!
    fun toApiCredentialDtoList(jsonStr: String) = objectMapper.readValue(jsonStr, object: TypeReference<List<ApiCredentialDto>>() { })!!

    fun toJsonStr_ApiAdminCredentialDtoList(o: List<ApiAdminCredentialDto>) = objectMapper.writeValueAsString(o)!!
    fun toApiAdminCredentialDtoList(jsonStr: String) = objectMapper.readValue(jsonStr, object: TypeReference<List<ApiAdminCredentialDto>>() { })!!

    fun toJsonStr_CustomerDtoList(o: List<CustomerDto>) = objectMapper.writeValueAsString(o)!!
    fun toCustomerDtoList(jsonStr: String) = objectMapper.readValue(jsonStr, object: TypeReference<List<CustomerDto>>() { })!!

    fun toJsonStr(o: CustomerDto) = objectMapper.writeValueAsString(o)!!
    fun toCustomerDto(jsonStr: String) = objectMapper.readValue(jsonStr, CustomerDto::class.java)!!

    fun toJsonStr(o: ApiEventDto) = objectMapper.writeValueAsString(o)!!
    fun toApiEventDto(jsonStr: String) = objectMapper.readValue(jsonStr, ApiEventDto::class.java)!!
    fun toApiEventDtoList(jsonStr: String) = objectMapper.readValue(jsonStr, object: TypeReference<List<ApiEventDto>>() { })!!
    fun toJsonStr_ApiEventDtoList(o: List<ApiEventDto>) = objectMapper.writeValueAsString(o)!!

    fun toJsonStr(o: ApiDataFormatDto) = objectMapper.writeValueAsString(o)!!
    fun toApiDataFormatDto(jsonStr: String) = objectMapper.readValue(jsonStr, ApiDataFormatDto::class.java)!!
    fun toApiDataFormatDtoList(jsonStr: String) = objectMapper.readValue(jsonStr, object: TypeReference<List<ApiDataFormatDto>>() { })!!
    fun toJsonStr_ApiDataFormatDtoList(o: List<ApiDataFormatDto>) = objectMapper.writeValueAsString(o)!!

}
