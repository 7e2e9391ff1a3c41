/*
 * Reads the data groups of a driving licence chip and converts them to and from a map of unsigned
 * integer lists. readDatagroups fills the byte fields through the inherited readElementaryFile.
 * toJson merges them into the parent's map, and fromJson builds a card back from such a map.
 * equals and hashCode compare the raw bytes of each data group, along with the inherited
 * elementary files and photo.
 */
package io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard

import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toSignedByteArray
import io.brarotix.packages.plugin.extensions.ByteUtils.toUnsignedIntegersList
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCardAccess
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCom
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFSod
import io.brarotix.packages.plugin.services.logging.LoggingService
import kotlin.reflect.KFunction

class DriversLicenseCard(documentType: DocumentType) : MrtdCard(documentType) {
    /**
     * The hex string is decoded on every access, so each read returns a new array.
     */
    override val applicationId: ByteArray
        get() = "A00000045645444C2D3031".hexToBytes()

    /**
     * These fields stay null until readDatagroups or fromJson sets them. Groups 1 and 5 are
     * required by toJson, while groups 2, 11 and 13 may remain null.
     */
    internal var dataGroup1: ByteArray? = null
    internal var dataGroup2: ByteArray? = null
    internal var dataGroup5: ByteArray? = null
    internal var dataGroup11: ByteArray? = null
    internal var dataGroup13: ByteArray? = null

    override suspend fun readDatagroups(callback: KFunction<Unit>) {
        // The cast is unchecked, so a callback that is not a suspend function taking an Int fails
        // here or at the first call.
        val onDatagroupRead = callback as suspend (Int) -> Unit
        LoggingService.log("Read Datagroup 1")
        dataGroup1 = readElementaryFile(1, 0x61.toByteArray())
        // Progress values 5 to 8 are reported after each of the first four reads. No progress call
        // follows groups 11 and 13.
        onDatagroupRead(5)

        LoggingService.log("Read Photofile")
        // The photo is read as file 6 and stored in the inherited photoFile field.
        photoFile = readElementaryFile(6, 0x75.toByteArray())
        onDatagroupRead(6)

        LoggingService.log("Read Datagroup 2")
        // The groups read with true as the third argument (2, 11 and 13) are the ones that toJson
        // and fromJson treat as optional.
        dataGroup2 = readElementaryFile(2, 0x6B.toByteArray(), true)
        onDatagroupRead(7)

        LoggingService.log("Read Datagroup 5")
        dataGroup5 = readElementaryFile(5, 0x67.toByteArray())
        onDatagroupRead(8)

        LoggingService.log("Read Datagroup 11")
        dataGroup11 = readElementaryFile(11, 0x6D.toByteArray(), true)

        LoggingService.log("Read Datagroup 13")
        dataGroup13 = readElementaryFile(13, 0x6F.toByteArray(), true)
    }

    override fun toJson(): Map<String, Any?> {
        // On a key clash, an entry from this map replaces the parent's entry. A null group 1 or
        // group 5 throws a NullPointerException here.
        return super.toJson() + mapOf(
            "datagroup_1_data" to dataGroup1!!.toUnsignedIntegersList(),
            "datagroup_2_data" to dataGroup2?.toUnsignedIntegersList(),
            "datagroup_5_data" to dataGroup5!!.toUnsignedIntegersList(),
            "datagroup_11_data" to dataGroup11?.toUnsignedIntegersList(),
            "datagroup_13_data" to dataGroup13?.toUnsignedIntegersList()
        )
    }

    /**
     * contentEquals treats two null arrays as equal, so two unread cards compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DriversLicenseCard) return false
        return (
            other.dataGroup1.contentEquals(dataGroup1) &&
                other.dataGroup2.contentEquals(dataGroup2) &&
                other.dataGroup5.contentEquals(dataGroup5) &&
                other.dataGroup11.contentEquals(dataGroup11) &&
                other.dataGroup13.contentEquals(dataGroup13) &&
                other.efCardAccess == efCardAccess &&
                other.efCom == efCom &&
                other.efSod == efSod &&
                other.photoFile.contentEquals(photoFile)
            )
    }

    /**
     * The hashes are summed, so equal cards hash alike because the same fields are used as in
     * equals.
     */
    override fun hashCode(): Int {
        return (
            (dataGroup1?.contentHashCode() ?: 0) +
                (dataGroup2?.contentHashCode() ?: 0) +
                (dataGroup5?.contentHashCode() ?: 0) +
                (dataGroup11?.contentHashCode() ?: 0) +
                (dataGroup13?.contentHashCode() ?: 0) +
                (efCardAccess?.hashCode() ?: 0) +
                (efCom?.hashCode() ?: 0) +
                (efSod?.hashCode() ?: 0) +
                (photoFile?.contentHashCode() ?: 0)
            )
    }

    companion object {
        /**
         * The keys ef_com_data, ef_sod_data, photo_file_data, datagroup_1_data and
         * datagroup_5_data must hold lists, because a missing key casts null to a non-null type
         * and throws. The other keys may be absent or null.
         */
        fun fromJson(json: Map<String, *>): DriversLicenseCard {
            val card = DriversLicenseCard(DocumentType.DriversLicense)

            card.efCardAccess = (json["ef_card_access_data"] as List<Int>?)?.let { EFCardAccess(it.toSignedByteArray()) }
            card.efCom = EFCom((json["ef_com_data"] as List<Int>).toSignedByteArray())
            card.efSod = EFSod((json["ef_sod_data"] as List<Int>).toSignedByteArray())
            card.photoFile = (json["photo_file_data"] as List<Int>).toSignedByteArray()

            card.dataGroup1 = (json["datagroup_1_data"] as List<Int>).toSignedByteArray()
            card.dataGroup2 = (json["datagroup_2_data"] as List<Int>?)?.toSignedByteArray()
            card.dataGroup5 = (json["datagroup_5_data"] as List<Int>).toSignedByteArray()
            card.dataGroup11 = (json["datagroup_11_data"] as List<Int>?)?.toSignedByteArray()
            card.dataGroup13 = (json["datagroup_13_data"] as List<Int>?)?.toSignedByteArray()

            return card
        }
    }
}
