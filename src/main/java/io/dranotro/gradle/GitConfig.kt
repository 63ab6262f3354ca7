package io.dranotro.gradle

import org.gradle.api.provider.Property

abstract class GitConfig : Feature() {
    abstract val name: Property<String>
    abstract val email: Property<String>
    /**
     * Starts each tag name; the tests' "v" gives v/free/12_1.4.
     */
    abstract val tagPrefix: Property<String>

    /**
     * Git counts as enabled only when both name and email have been set.
     */
    override val isEnabled: Boolean
        get() = name.isPresent && email.isPresent
}
