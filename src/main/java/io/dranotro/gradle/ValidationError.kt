/*
 * The three reactions to a validation error that ValidateConfig can select.
 */
package io.dranotro.gradle

enum class ValidationError { FAIL, LOG, IGNORE }
