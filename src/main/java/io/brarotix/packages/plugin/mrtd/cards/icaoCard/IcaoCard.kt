/*
 * Holds the raw bytes of the data groups read from a card, fills them in a fixed order, and turns
 * them to and from a string-keyed map. readDatagroups fills the fields one after another through
 * the inherited readElementaryFile and reports progress along the way. fromJson fills the same
 * fields from a map instead. toJson adds this class's entries to the superclass map and reads back
 * those fields, so dataGroup1 must be set by one of the two fill paths before it is called. equals
 * and hashCode compare array contents rather than array identity.
 */
package io.brarotix.packages.plugin.mrtd.cards.icaoCard

import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.extensions.ByteUtils.toSignedByteArray
import io.brarotix.packages.plugin.extensions.ByteUtils.toUnsignedIntegersList
import io.brarotix.packages.plugin.extensions.IntExtension.toByteArray
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.DocumentTypeExtension.toDocumentType
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCardAccess
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFCom
import io.brarotix.packages.plugin.mrtd.cards.elementaryFiles.EFSod
import io.brarotix.packages.plugin.services.logging.LoggingService
import kotlin.reflect.KFunction

/// MRTD card laid out according to the ICAO specification (Doc 9303).
class IcaoCard(documentType: DocumentType) : MrtdCard(documentType) {
  /**
   * Computed in a getter, so the hex string is converted again on every access.
   */
  override val applicationId: ByteArray
    get() {
      return "A0000002471001".hexToBytes()
    }

  // Only data group 1 is mandatory; all other data groups may be absent.
  internal var dataGroup1: ByteArray? = null
  /**
   * These stay null until readDatagroups or fromJson assigns them, and null is a valid final state
   * for each.
   */
  internal var dataGroup6: ByteArray? = null
  internal var dataGroup7: ByteArray? = null
  internal var dataGroup11: ByteArray? = null
  internal var dataGroup12: ByteArray? = null
  internal var dataGroup13: ByteArray? = null
  internal var dataGroup14: ByteArray? = null
  internal var dataGroup15: ByteArray? = null

  /**
   * The required reads come first, so the calls that pass true for the optional flag run only
   * after data group 1 and the photo file have been read.
   */
  override suspend fun readDatagroups(onProgressChanged: KFunction<Unit>) {
    // Data group 1 and the photo file are required, the remaining data groups are read as optional
    val progress = onProgressChanged as suspend (Int) -> Unit

    LoggingService.log("Read Datagroup 1")
    dataGroup1 = readElementaryFile(1, 0x61.toByteArray())

    // Progress is reported only at four points, rising 5, 6, 7, 8, so a listener never sees the
    // value go down.
    progress(5)

    LoggingService.log("Read Photofile")
    photoFile = readElementaryFile(2, 0x75.toByteArray())

    progress(6)

    LoggingService.log("Read Datagroup 6")
    // Groups from here on pass true as the optional flag and may leave their field null.
    dataGroup6 = readElementaryFile(6, 0x66.toByteArray(), true)

    LoggingService.log("Read Datagroup 7")
    dataGroup7 = readElementaryFile(7, 0x67.toByteArray(), true)

    progress(7)

    LoggingService.log("Read Datagroup 11")
    dataGroup11 = readElementaryFile(11, 0x6B.toByteArray(), true)

    LoggingService.log("Read Datagroup 12")
    dataGroup12 = readElementaryFile(12, 0x6C.toByteArray(), true)

    progress(8)
    LoggingService.log("Read Datagroup 13")
    dataGroup13 = readElementaryFile(13, 0x6D.toByteArray(), true)
    LoggingService.log("Read Datagroup 14")
    dataGroup14 = readElementaryFile(14, 0x6E.toByteArray(), true)
    LoggingService.log("Read Datagroup 15")
    dataGroup15 = readElementaryFile(15, 0x6F.toByteArray(), true)
  }

  override fun toJson(): Map<String, Any?> {
    // With Map plus, an entry here replaces a superclass entry with the same key. The !! throws if
    // dataGroup1 was never set. Absent optional groups still appear as keys with null values.
    return super.toJson() + mapOf(
        "datagroup_1_data" to dataGroup1!!.toUnsignedIntegersList(),
        "datagroup_6_data" to dataGroup6?.toUnsignedIntegersList(),
        "datagroup_7_data" to dataGroup7?.toUnsignedIntegersList(),
        "datagroup_11_data" to dataGroup11?.toUnsignedIntegersList(),
        "datagroup_12_data" to dataGroup12?.toUnsignedIntegersList(),
        "datagroup_13_data" to dataGroup13?.toUnsignedIntegersList(),
        "datagroup_14_data" to dataGroup14?.toUnsignedIntegersList(),
        "datagroup_15_data" to dataGroup15?.toUnsignedIntegersList(),
    )
  }

  /**
   * contentEquals treats two null arrays as equal, so two cards that both lack a group still match
   * on it. The elementary file objects are compared with their own equals.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IcaoCard) return false

    return documentType == other.documentType &&
        dataGroup1.contentEquals(other.dataGroup1) &&
        dataGroup6.contentEquals(other.dataGroup6) &&
        dataGroup7.contentEquals(other.dataGroup7) &&
        dataGroup11.contentEquals(other.dataGroup11) &&
        dataGroup12.contentEquals(other.dataGroup12) &&
        dataGroup13.contentEquals(other.dataGroup13) &&
        dataGroup14.contentEquals(other.dataGroup14) &&
        dataGroup15.contentEquals(other.dataGroup15) &&
        efCardAccess == other.efCardAccess &&
        efCom == other.efCom &&
        efSod == other.efSod &&
        photoFile.contentEquals(other.photoFile)
  }

  /**
   * Summing makes the result independent of field order, and Int overflow simply wraps. A null
   * array adds 0. The fields are the same ones that equals compares, which keeps equal cards at
   * equal hashes.
   */
  override fun hashCode(): Int {
    var hash = 0
    hash += documentType.hashCode()
    hash += dataGroup1.contentHashCode()
    hash += dataGroup6.contentHashCode()
    hash += dataGroup7.contentHashCode()
    hash += dataGroup11.contentHashCode()
    hash += dataGroup12.contentHashCode()
    hash += dataGroup13.contentHashCode()
    hash += dataGroup14.contentHashCode()
    hash += dataGroup15.contentHashCode()
    hash += efCardAccess.hashCode()
    hash += efCom.hashCode()
    hash += efSod.hashCode()
    hash += photoFile.contentHashCode()
    return hash
  }

  companion object {
    fun fromJson(json: Map<String, Any?>): IcaoCard {
      // document_type must be present and must be a String, or the cast throws.
      return IcaoCard(documentType = (json["document_type"] as String).toDocumentType())
        .also {
          // Only the card access entry is guarded by let. The efCom, efSod, photo and data group 1
          // entries below are cast without a null check, so a missing key throws.
          it.efCardAccess = (json["ef_card_access_data"]?.let { efCardAccessData -> EFCardAccess((efCardAccessData as List<Int>).toSignedByteArray()) })
          it.efCom = EFCom((json["ef_com_data"] as List<Int>).toSignedByteArray())
          it.efSod = EFSod((json["ef_sod_data"] as List<Int>).toSignedByteArray())
          it.photoFile = (json["photo_file_data"] as List<Int>).toSignedByteArray()
          it.dataGroup1 = (json["datagroup_1_data"] as List<Int>).toSignedByteArray()
          // The optional group keys match those that toJson writes, and a null or absent key
          // leaves the field null.
          it.dataGroup6 = (json["datagroup_6_data"]?.let { data -> (data as List<Int>).toSignedByteArray() })
          it.dataGroup7 = (json["datagroup_7_data"]?.let { data -> (data as List<Int>).toSignedByteArray() })
          it.dataGroup11 = (json["datagroup_11_data"]?.let { data -> (data as List<Int>).toSignedByteArray() })
          it.dataGroup12 = (json["datagroup_12_data"]?.let { data -> (data as List<Int>).toSignedByteArray() })
          it.dataGroup13 = (json["datagroup_13_data"]?.let { data -> (data as List<Int>).toSignedByteArray() })
          it.dataGroup14 = (json["datagroup_14_data"]?.let { data -> (data as List<Int>).toSignedByteArray() })
          it.dataGroup15 = (json["datagroup_15_data"]?.let { data -> (data as List<Int>).toSignedByteArray() })
        }
    }
  }
}
