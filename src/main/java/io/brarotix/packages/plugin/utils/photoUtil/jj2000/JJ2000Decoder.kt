package io.brarotix.packages.plugin.utils.photoUtil.jj2000

import jj2000.j2k.codestream.HeaderInfo
import jj2000.j2k.codestream.reader.BitstreamReaderAgent
import jj2000.j2k.codestream.reader.HeaderDecoder
import jj2000.j2k.decoder.Decoder
import jj2000.j2k.fileformat.reader.FileFormatReader
import jj2000.j2k.image.Coord
import jj2000.j2k.image.DataBlkInt
import jj2000.j2k.image.ImgDataConverter
import jj2000.j2k.image.invcomptransf.InvCompTransf
import jj2000.j2k.util.ISRandomAccessIO
import jj2000.j2k.util.ParameterList
import jj2000.j2k.wavelet.synthesis.InverseWT
import java.io.IOException
import java.io.InputStream

internal object JJ2000Decoder {

    /**
     * Decodes a JPEG 2000 image, either a JP2 file or a bare codestream, at full resolution into
     * opaque ARGB pixels. One component is read as grey, three or more as R, G and B (further
     * components are ignored); no colour space boxes are applied and components are assumed not to
     * be subsampled.
     */
    @Throws(IOException::class)
    internal fun decode(inputStream: InputStream): Bitmap {
        // The decoder's own defaults for every option, as its command line would use them
        val defaults = ParameterList()
        for (parameter in Decoder.getAllParameters()) {
            // Index 0 holds the option name and index 3 its default; options without a default are
            // left unset.
            if (parameter[3] != null) defaults[parameter[0]] = parameter[3]
        }
        // Wrapping the defaults means any option not set here falls back to them.
        val parameters = ParameterList(defaults)

        val input = ISRandomAccessIO(inputStream)
        val fileFormatReader = FileFormatReader(input)
        fileFormatReader.readFileFormat()
        // A JP2 file wraps the codestream in boxes; a bare codestream starts at position 0.
        if (fileFormatReader.JP2FFUsed) {
            input.seek(fileFormatReader.firstCodeStreamPos)
        }

        val headerInfo = HeaderInfo()
        val headerDecoder = HeaderDecoder(input, parameters, headerInfo)
        val numComps = headerDecoder.numComps
        // Original bit depths per component, which the dequantizer and the component transform use
        // to restore the sample range.
        val depths = IntArray(numComps) { headerDecoder.getOriginalBitDepth(it) }
        val decoderSpecs = headerDecoder.decoderSpecs

        // Codestream -> entropy decoding -> ROI descaling -> dequantization -> inverse wavelet
        // transform -> integer samples -> inverse component transform, as jj2000's Decoder chains it.
        val bitstreamReader = BitstreamReaderAgent.createInstance(
            input,
            headerDecoder,
            parameters,
            decoderSpecs,
            parameters.getBooleanParameter("cdstr_info"),
            headerInfo
        )
        val entropyDecoder = headerDecoder.createEntropyDecoder(bitstreamReader, parameters)
        val roiDeScaler = headerDecoder.createROIDeScaler(entropyDecoder, parameters, decoderSpecs)
        val dequantizer = headerDecoder.createDequantizer(roiDeScaler, depths, decoderSpecs)
        val inverseWT = InverseWT.createInstance(dequantizer, decoderSpecs)
        inverseWT.setImgResLevel(bitstreamReader.imgRes)
        val converter = ImgDataConverter(inverseWT, 0)
        val image = InvCompTransf(converter, decoderSpecs, depths, parameters)

        val width = image.imgWidth
        val height = image.imgHeight
        // Two components also count as grey, so only the first one is read.
        val usedComps = if (numComps < 3) 1 else 3
        // Signed samples per component, row by row over the whole image
        val samples = Array(usedComps) { IntArray(width * height) }

        val numTiles = image.getNumTiles(Coord())
        for (tileY in 0 until numTiles.y) {
            for (tileX in 0 until numTiles.x) {
                image.setTile(tileX, tileY)
                val tileIdx = image.tileIdx
                for (comp in 0 until usedComps) {
                    val tileWidth = image.getTileCompWidth(tileIdx, comp)
                    val tileHeight = image.getTileCompHeight(tileIdx, comp)
                    // Offsets are taken from the image origin; e.g. a tile component starting at x
                    // 256 in an image starting at 0 writes from column 256.
                    val tileLeft = image.getCompULX(comp) - image.imgULX
                    val tileTop = image.getCompULY(comp) - image.imgULY
                    // The block is asked relative to the tile; the decoder fills in data, offset
                    // and scanw.
                    val block = image.getInternCompData(
                        DataBlkInt(0, 0, tileWidth, tileHeight),
                        comp
                    ) as DataBlkInt
                    val blockData = block.dataInt
                    for (y in 0 until tileHeight) {
                        // Rows are copied one at a time because block rows lie scanw apart, which
                        // can be more than the tile width.
                        System.arraycopy(
                            blockData,
                            block.offset + y * block.scanw,
                            samples[comp],
                            (tileTop + y) * width + tileLeft,
                            tileWidth
                        )
                    }
                }
            }
        }

        val pixels = if (usedComps == 1) {
            IntArray(width * height) { JJ2000Util.signedGrayScaleIntToUnsignedARGB(samples[0][it]) }
        } else {
            // The bit depth of component 0 is used for all three, so components of other depths
            // are scaled as if they matched it.
            val nBits = image.getNomRangeBits(0)
            IntArray(width * height) {
                JJ2000Util.signedComponentsToUnsignedARGB(
                    samples[0][it],
                    samples[1][it],
                    samples[2][it],
                    nBits
                )
            }
        }
        return Bitmap(pixels, width, height)
    }
}
