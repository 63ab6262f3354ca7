/*
 * Chooses how validation errors are handled; each block function overwrites onError, so the last
 * call in the build script wins.
 */
package io.dranotro.gradle

import org.gradle.api.provider.Property

abstract class ValidateConfig {

    abstract val onError: Property<ValidationError>

    fun fail() {
        onError.set(ValidationError.FAIL)
    }

    fun log() {
        onError.set(ValidationError.LOG)
    }

    fun ignore() {
        onError.set(ValidationError.IGNORE)
    }
}
