/*
 * Wraps each raw file value in a card JSON map in a TLV element with a fixed tag, so later code
 * receives tagged bytes. Each of the two entry points builds a new map with its own fixed set of
 * keys. For each key it passes the input value and a tag to addTypeToDatagroupJson, which turns
 * the integer list into bytes, TLV-encodes them and turns them back into integers. Keys missing
 * from the input come out as null, and input keys that are not listed are dropped.
 */
package io.brarotix.packages.plugin.utils.cardsWithoutTagUtil

import io.brarotix.packages.plugin.crypto.tlv.TlvUtils
import io.brarotix.packages.plugin.extensions.ByteUtils.toSignedByteArray
import io.brarotix.packages.plugin.extensions.ByteUtils.toUnsignedIntegersList
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCardAccess
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCom
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFSod

object CardsWithoutTagUtil {
    internal fun addTypeToIcaoCardJson(json: Map<String, Any?>): Map<String, Any?> {
        return mapOf(
            "document_type" to json["document_type"],
            "ef_card_access_data" to addTypeToDatagroupJson(json["ef_card_access_data"], EFCardAccess.type),
            "ef_com_data" to addTypeToDatagroupJson(json["ef_com_data"], EFCom.type),
            "ef_sod_data" to addTypeToDatagroupJson(json["ef_sod_data"], EFSod.type),
            "photo_file_data" to addTypeToDatagroupJson(json["photo_file_data"], 0x75.toByteArray()),
            "datagroup_1_data" to addTypeToDatagroupJson(json["datagroup_1_data"], 0x61.toByteArray()),
            "datagroup_6_data" to addTypeToDatagroupJson(json["datagroup_6_data"], 0x66.toByteArray()),
            "datagroup_7_data" to addTypeToDatagroupJson(json["datagroup_7_data"], 0x67.toByteArray()),
            "datagroup_11_data" to addTypeToDatagroupJson(json["datagroup_11_data"], 0x6B.toByteArray()),
            "datagroup_12_data" to addTypeToDatagroupJson(json["datagroup_12_data"], 0x6C.toByteArray()),
            "datagroup_13_data" to addTypeToDatagroupJson(json["datagroup_13_data"], 0x6D.toByteArray()),
            "datagroup_14_data" to addTypeToDatagroupJson(json["datagroup_14_data"], 0x6E.toByteArray()),
            "datagroup_15_data" to addTypeToDatagroupJson(json["datagroup_15_data"], 0x6F.toByteArray()),
        )
    }

    /**
     * Uses the same scheme as the ICAO version, but the tag bytes sit under different keys: for
     * example 0x6B goes to datagroup_2 here and to datagroup_11 there.
     */
    internal fun addTypeToDriversLicenseCardJson(json: Map<String, Any?>): Map<String, Any?> {
        return mapOf(
            "document_type" to json["document_type"],
            "ef_card_access_data" to addTypeToDatagroupJson(json["ef_card_access_data"], EFCardAccess.type),
            "ef_com_data" to addTypeToDatagroupJson(json["ef_com_data"], EFCom.type),
            "ef_sod_data" to addTypeToDatagroupJson(json["ef_sod_data"], EFSod.type),
            "photo_file_data" to addTypeToDatagroupJson(json["photo_file_data"], 0x75.toByteArray()),
            "datagroup_1_data" to addTypeToDatagroupJson(json["datagroup_1_data"], 0x61.toByteArray()),
            "datagroup_2_data" to addTypeToDatagroupJson(json["datagroup_2_data"], 0x6B.toByteArray()),
            "datagroup_5_data" to addTypeToDatagroupJson(json["datagroup_5_data"], 0x67.toByteArray()),
            "datagroup_11_data" to addTypeToDatagroupJson(json["datagroup_11_data"], 0x6D.toByteArray()),
            "datagroup_13_data" to addTypeToDatagroupJson(json["datagroup_13_data"], 0x6F.toByteArray()),
        )
    }

    /**
     * A null value passes through as null rather than being encoded as an empty element.
     */
    private fun addTypeToDatagroupJson(data: Any?, type: ByteArray): List<Int>? {
        if (data == null) return null
        // The cast is unchecked, so a value that is not a List throws here, and a non-Int element
        // throws during the conversion.
        val bytes = (data as List<Int>).toSignedByteArray()
        // Encodes the value under the given tag and returns it as an integer list, the same form
        // as the input.
        return TlvUtils.encodeToBytes(type, bytes).toUnsignedIntegersList()
    }
}
