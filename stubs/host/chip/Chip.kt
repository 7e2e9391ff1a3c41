// Stand-in for a travel document's chip (a device, can't be had here): answers the ISO 7816-4 APDUs a reader sends
// as an ICAO chip (or an ISO/IEC 18013 driving licence's chip) does: SELECT of its application by DF name, no
// EF.CardAccess (so the reader takes BAC), GET CHALLENGE and EXTERNAL AUTHENTICATE for BAC (3DES keys from the
// document's access key, retail MAC), then READ BINARY by short file id and by offset under secure messaging (SSC,
// 3DES, MAC); its files are those of a TravelDocument.
package host.chip

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.params.KeyParameter

class Chip(private val document: TravelDocument) {
    private class Session(val kEnc: ByteArray, val kMac: ByteArray, var ssc: Long)

    private val random = SecureRandom()
    private var applicationSelected = false
    private var challenge: ByteArray? = null
    private var session: Session? = null
    private var selectedFile: ByteArray? = null

    /** One command APDU in, its response APDU (data and status word) out. */
    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        val command = Apdu.parse(apdu) ?: return sw(SW_WRONG_LENGTH)
        val session = session
        if ((command.cla.toInt() and 0x0C) == 0x0C) {
            if (session == null) return sw(SW_SM_OBJECTS_INCORRECT)
            return secureMessaging(session, command)
        }
        if (command.cla.toInt() != 0) return sw(SW_CLA_NOT_SUPPORTED)
        // A plain command ends a secure messaging session.
        this.session = null
        return when (command.ins) {
            INS_SELECT -> select(command).let { sw(it) }
            INS_GET_CHALLENGE -> getChallenge()
            INS_EXTERNAL_AUTHENTICATE -> externalAuthenticate(command)
            INS_READ_BINARY -> {
                // Without BAC only the master file's EF.CardAccess could be read, and this chip has none.
                val (_, status) = readBinary(command, command.ne)
                sw(if (status == SW_OK) SW_SECURITY_NOT_SATISFIED else status)
            }
            else -> sw(SW_INS_NOT_SUPPORTED)
        }
    }

    private fun select(command: Apdu): Int {
        // Only selection by DF name is answered; SELECT of an EF by file identifier, which ICAO
        // chips accept, gives 6A82 here.
        if (command.p1.toInt() != 0x04) return SW_FILE_NOT_FOUND
        if (!command.data.contentEquals(document.application)) return SW_FILE_NOT_FOUND
        applicationSelected = true
        selectedFile = null
        return SW_OK
    }

    private fun getChallenge(): ByteArray {
        if (!applicationSelected) return sw(SW_CONDITIONS_NOT_SATISFIED)
        val rndIcc = ByteArray(8).also { random.nextBytes(it) }
        challenge = rndIcc
        return rndIcc + sw(SW_OK)
    }

    private fun externalAuthenticate(command: Apdu): ByteArray {
        val rndIcc = challenge ?: return sw(SW_CONDITIONS_NOT_SATISFIED)
        challenge = null
        if (command.data.size != 40) return sw(SW_WRONG_LENGTH)
        val seed = sha1(document.accessKey.toByteArray()).copyOf(16)
        val kEnc = deriveKey(seed, 1)
        val kMac = deriveKey(seed, 2)
        val eIfd = command.data.copyOf(32)
        if (!mac(kMac, pad(eIfd)).contentEquals(command.data.copyOfRange(32, 40))) return sw(SW_AUTHENTICATION_FAILED)
        val s = des(Cipher.DECRYPT_MODE, kEnc, eIfd)
        val rndIfd = s.copyOf(8)
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return sw(SW_AUTHENTICATION_FAILED)
        val kIfd = s.copyOfRange(16, 32)
        val kIcc = ByteArray(16).also { random.nextBytes(it) }
        val eIcc = des(Cipher.ENCRYPT_MODE, kEnc, rndIcc + rndIfd + kIcc)
        val sessionSeed = ByteArray(16) { (kIfd[it].toInt() xor kIcc[it].toInt()).toByte() }
        val ssc = (rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        session = Session(deriveKey(sessionSeed, 1), deriveKey(sessionSeed, 2), ssc)
        return eIcc + mac(kMac, pad(eIcc)) + sw(SW_OK)
    }

    /** Unwraps a protected command (DO'87', DO'97', DO'8E'), runs it and wraps its response (DO'87', DO'99', DO'8E'). */
    private fun secureMessaging(session: Session, command: Apdu): ByteArray {
        session.ssc++
        val objects = DataObjects.parse(command.data)
        val do87 = objects.raw(0x87)
        val do97 = objects.raw(0x97)
        val do8E = objects.value(0x8E)
        val header = pad(byteArrayOf(command.cla, command.ins, command.p1, command.p2))
        if (do8E == null || !mac(session.kMac, pad(counter(session) + header + do87 + do97)).contentEquals(do8E)) {
            this.session = null
            return sw(SW_SM_OBJECTS_INCORRECT)
        }
        val data = objects.value(0x87)?.let { unpad(des(Cipher.DECRYPT_MODE, session.kEnc, it.copyOfRange(1, it.size))) } ?: ByteArray(0)
        val ne = objects.value(0x97)?.let { le -> if (le.all { it.toInt() == 0 }) 256 else le.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) } } ?: 0
        val plain = Apdu(0, command.ins, command.p1, command.p2, data, ne)
        val (response, status) = when (plain.ins) {
            INS_READ_BINARY -> readBinary(plain, ne.coerceAtMost(MAX_PROTECTED_READ))
            INS_SELECT -> ByteArray(0) to select(plain)
            else -> ByteArray(0) to SW_INS_NOT_SUPPORTED
        }
        session.ssc++
        val responseDo87 = if (response.isEmpty()) ByteArray(0)
        else TravelDocument.tlv(0x87, byteArrayOf(1) + des(Cipher.ENCRYPT_MODE, session.kEnc, pad(response)))
        val do99 = TravelDocument.tlv(0x99, byteArrayOf((status shr 8).toByte(), status.toByte()))
        val responseMac = mac(session.kMac, pad(counter(session) + responseDo87 + do99))
        return responseDo87 + do99 + TravelDocument.tlv(0x8E, responseMac) + sw(status)
    }

    /** READ BINARY: by short file id (P1 bit 8 set, P2 the offset), or at an offset of the file selected last. */
    private fun readBinary(command: Apdu, ne: Int): Pair<ByteArray, Int> {
        val p1 = command.p1.toInt() and 0xFF
        val offset: Int
        if ((p1 and 0x80) != 0) {
            val file = if (applicationSelected) document.files[p1 and 0x1F] else null
            selectedFile = file ?: return ByteArray(0) to SW_FILE_NOT_FOUND
            offset = command.p2.toInt() and 0xFF
        } else {
            offset = (p1 shl 8) or (command.p2.toInt() and 0xFF)
        }
        val file = selectedFile ?: return ByteArray(0) to SW_NO_CURRENT_EF
        if (offset > file.size) return ByteArray(0) to SW_WRONG_PARAMETERS
        val length = if (ne == 0) 256 else ne
        return file.copyOfRange(offset, (offset + length).coerceAtMost(file.size)) to SW_OK
    }

    private fun counter(session: Session) = ByteArray(8) { (session.ssc shr (56 - 8 * it)).toByte() }

    private class Apdu(val cla: Byte, val ins: Byte, val p1: Byte, val p2: Byte, val data: ByteArray, val ne: Int) {
        companion object {
            /** A short APDU: header, then Lc and data and/or Le. */
            fun parse(bytes: ByteArray): Apdu? {
                // Only short APDUs parse; an extended-length one gets 6700 here, though ISO 7816-4
                // chips that support extended length run it.
                if (bytes.size < 4) return null
                val body = bytes.copyOfRange(4, bytes.size)
                var data = ByteArray(0)
                var ne = 0
                when {
                    body.isEmpty() -> Unit
                    body.size == 1 -> ne = (body[0].toInt() and 0xFF).let { if (it == 0) 256 else it }
                    else -> {
                        val lc = body[0].toInt() and 0xFF
                        if (body.size < 1 + lc) return null
                        data = body.copyOfRange(1, 1 + lc)
                        if (body.size == 2 + lc) ne = (body[1 + lc].toInt() and 0xFF).let { if (it == 0) 256 else it }
                        else if (body.size != 1 + lc) return null
                    }
                }
                return Apdu(bytes[0], bytes[1], bytes[2], bytes[3], data, ne)
            }
        }
    }

    /** The data objects of a protected APDU's data field, each with its whole TLV bytes. */
    private class DataObjects(private val objects: Map<Int, Pair<ByteArray, ByteArray>>) {
        fun raw(tag: Int) = objects[tag]?.first ?: ByteArray(0)
        fun value(tag: Int) = objects[tag]?.second

        companion object {
            fun parse(data: ByteArray): DataObjects {
                val objects = mutableMapOf<Int, Pair<ByteArray, ByteArray>>()
                var i = 0
                while (i + 1 < data.size) {
                    val start = i
                    val tag = data[i++].toInt() and 0xFF
                    var length = data[i++].toInt() and 0xFF
                    if (length > 0x80) {
                        val count = length and 0x7F
                        length = (0 until count).fold(0) { acc, _ -> (acc shl 8) or (data[i++].toInt() and 0xFF) }
                    }
                    if (i + length > data.size) break
                    objects[tag] = data.copyOfRange(start, i + length) to data.copyOfRange(i, i + length)
                    i += length
                }
                return DataObjects(objects)
            }
        }
    }

    companion object {
        private const val INS_SELECT: Byte = 0xA4.toByte()
        private const val INS_GET_CHALLENGE: Byte = 0x84.toByte()
        private const val INS_EXTERNAL_AUTHENTICATE: Byte = 0x82.toByte()
        private const val INS_READ_BINARY: Byte = 0xB0.toByte()

        const val SW_OK = 0x9000
        const val SW_AUTHENTICATION_FAILED = 0x6300
        const val SW_WRONG_LENGTH = 0x6700
        const val SW_SM_OBJECTS_INCORRECT = 0x6988
        const val SW_NO_CURRENT_EF = 0x6986
        const val SW_SECURITY_NOT_SATISFIED = 0x6982
        const val SW_CONDITIONS_NOT_SATISFIED = 0x6985
        const val SW_FILE_NOT_FOUND = 0x6A82
        const val SW_WRONG_PARAMETERS = 0x6B00
        const val SW_INS_NOT_SUPPORTED = 0x6D00
        const val SW_CLA_NOT_SUPPORTED = 0x6E00

        /** Bytes of a file one protected READ BINARY returns at most, so its wrapped response fits a short APDU. */
        private const val MAX_PROTECTED_READ = 0xDF

        private fun sw(status: Int) = byteArrayOf((status shr 8).toByte(), status.toByte())

        private fun sha1(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data)

        /** ICAO 9303 part 11's key derivation for 3DES: SHA-1 of the seed and a counter, its first 16 bytes. */
        private fun deriveKey(seed: ByteArray, counter: Int) = sha1(seed + byteArrayOf(0, 0, 0, counter.toByte())).copyOf(16)

        /** Two-key 3DES in CBC mode with a zero IV. */
        private fun des(mode: Int, key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
            cipher.init(mode, SecretKeySpec(key + key.copyOf(8), "DESede"), IvParameterSpec(ByteArray(8)))
            return cipher.doFinal(data)
        }

        /** ISO/IEC 9797-1 MAC algorithm 3 (retail MAC) over data already padded. */
        private fun mac(key: ByteArray, data: ByteArray): ByteArray {
            val mac = ISO9797Alg3Mac(DESEngine())
            mac.init(KeyParameter(key))
            mac.update(data, 0, data.size)
            return ByteArray(8).also { mac.doFinal(it, 0) }
        }

        /** ISO/IEC 9797-1 padding method 2: 80, then zeros up to a multiple of 8 bytes. */
        private fun pad(data: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(data)
            out.write(0x80)
            while (out.size() % 8 != 0) out.write(0)
            return out.toByteArray()
        }

        private fun unpad(data: ByteArray): ByteArray = data.copyOf(data.indexOfLast { it == 0x80.toByte() }.coerceAtLeast(0))
    }
}
