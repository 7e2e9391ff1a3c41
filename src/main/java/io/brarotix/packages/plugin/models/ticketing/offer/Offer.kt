/*
 * Base for offers that carry a Configuration and serialize themselves to a map.
 */
package io.brarotix.packages.plugin.models.ticketing.offer

import io.brarotix.packages.plugin.models.ticketing.Configuration

abstract class Offer {
    abstract val configuration: Configuration

    abstract fun toJson(): Map<String, Any>
}
