package io.brarotix.packages.plugin.crypto.des

/**
 * Object containing DES and TripleDes algorithm defined names
 */

internal object DesAlgorithm {
     /**
      * DesBase matches this exact string to choose the DESede key type.
      */
     const val ALGORITHM_TRIPLEDES = "DESede/CBC/NoPadding"
     const val ALGORITHM_DES = "DES/CBC/NoPadding"
}
