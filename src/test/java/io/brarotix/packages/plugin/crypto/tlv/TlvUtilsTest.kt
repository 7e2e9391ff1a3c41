/*
 * Checks TlvUtils against hand-built TLV bytes: a tag holding a nested element, one- and two-byte
 * long-form lengths, and tags of two and three bytes. It then decodes what encodeToBytes writes.
 */
package io.brarotix.packages.plugin.crypto.tlv

import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toHexString
import org.junit.Assert.assertEquals
import org.junit.Test

class TlvUtilsTest {
    @Test
    fun decodesNestedLongFormLengthsAndMultiByteTags() {
        // 7C (18 bytes) holding 80 (16 bytes), then 5F1F with the long form 81 80, then 5F8101 with 82 01 00
        val long1 = "AB".repeat(128)
        val long2 = "CD".repeat(256)
        val encoded = "7C12801095A3A016522EE98D01E76CB6B98B42C3" + "5F1F8180$long1" + "5F8101820100$long2"
        val tlvs = TlvUtils.decode(encoded.hexToBytes())

        assertEquals(listOf("7c", "5f1f", "5f8101"), tlvs.map { it.type.toHexString() })
        // length counts only the value, not the tag or length bytes.
        assertEquals(listOf(18, 128, 256), tlvs.map { it.length })
        assertEquals(long1.lowercase(), tlvs[1].value.toHexString())
        // data is the whole element: tag, length and value.
        assertEquals("5f1f8180${long1.lowercase()}", tlvs[1].data.toHexString())
        assertEquals(long2.lowercase(), tlvs[2].value.toHexString())

        // The value of 7C, decoded again, gives the single nested element.
        val inner = TlvUtils.decode(tlvs[0].value).single()
        assertEquals("80", inner.type.toHexString())
        assertEquals("95a3a016522ee98d01e76cb6b98b42c3", inner.value.toHexString())

        // what encodeToBytes writes (here with the two-byte long form) decodes back
        val value = ByteArray(300) { it.toByte() }
        val again = TlvUtils.decode(TlvUtils.encodeToBytes("7F49".hexToBytes(), value)).single()
        assertEquals("7f49", again.type.toHexString())
        assertEquals(value.toHexString(), again.value.toHexString())
    }
}
