/*
 * Base for extension sections; the plugin adds their tasks only when isEnabled.
 */
package io.dranotro.gradle

abstract class Feature {
    abstract val isEnabled: Boolean
}
