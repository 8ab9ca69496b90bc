/*
 * Maps a CivilDate to and from a single string value. serialize writes its iso text, and
 * deserialize passes the decoded string straight to the CivilDate constructor.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a [CivilDate] as its ISO date string. */
internal object CivilDateSerializer : KSerializer<CivilDate> {
    /**
     * The STRING primitive kind makes formats encode the date as a bare string rather than a
     * structured object.
     */
    override val descriptor = PrimitiveSerialDescriptor("network.imm.citizen.CivilDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CivilDate) {
        encoder.encodeString(value.iso)
    }

    /**
     * The string is not checked here before it is handed to CivilDate.
     */
    override fun deserialize(decoder: Decoder): CivilDate =
        CivilDate(decoder.decodeString())
}
