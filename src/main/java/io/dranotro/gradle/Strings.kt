/*
 * Capitalizes the first character with English locale rules, whatever the default locale is.
 */
package io.dranotro.gradle

import java.util.Locale

fun String.capitalized(): String = capitalize(Locale.ENGLISH)
