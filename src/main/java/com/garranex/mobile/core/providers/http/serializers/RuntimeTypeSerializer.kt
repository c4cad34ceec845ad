/*
 * Supplies serializers for values typed as IPayload or HouseModificationInnerRequest. Each carries
 * a class descriptor named after its base type, and at write time hands the value to the
 * serializer of its runtime class, so the encoded fields are those of the concrete class. Reading
 * through these serializers always throws.
 */
package com.garranex.mobile.core.providers.http.serializers

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

/**
 * Writes a value declared as an interface or base class with the serializer of its own class, so
 * every field of the concrete request reaches the API. Such values are only sent, never read.
 */
open class RuntimeTypeSerializer<T : Any>(baseClass: KClass<T>) : KSerializer<T> {
    /**
     * qualifiedName is null for anonymous and local classes, so such a base class makes this line
     * throw when the serializer is created.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(baseClass.qualifiedName!!)

    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun serialize(encoder: Encoder, value: T) =
        encoder.encodeSerializableValue(value::class.serializer() as KSerializer<T>, value)

    override fun deserialize(decoder: Decoder): T =
        throw SerializationException("${descriptor.serialName} is written only")
}

object PayloadSerializer : RuntimeTypeSerializer<IPayload>(IPayload::class)

object HouseModificationInnerRequestSerializer :
    RuntimeTypeSerializer<HouseModificationInnerRequest>(HouseModificationInnerRequest::class)
