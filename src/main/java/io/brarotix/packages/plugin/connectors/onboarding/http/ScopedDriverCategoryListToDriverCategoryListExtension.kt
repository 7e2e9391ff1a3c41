/*
 * Copies each parsed driver category field by field into a DriverCategory. Order and size are
 * kept, so an empty list yields an empty list.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http

import io.brarotix.packages.plugin.models.person.DriverCategory

internal object ScopedDriverCategoryListToDriverCategoryListExtension {

    fun List<ScopedDriverCategory>.toDriverCategoryList(): List<DriverCategory> {
        return map {
            DriverCategory(
                vehicleCategoryCode = it.vehicleCategoryCode,
                dateOfIssue = it.dateOfIssue,
                dateOfExpiry = it.dateOfExpiry,
                code = it.code,
                sign = it.sign,
                value = it.value
            )
        }
    }
}
