/*
 * Gradle extension for the plugin: it holds a dry-run flag and three nested config objects, and
 * each block function runs a build-script lambda against its matching object.
 */
package io.dranotro.gradle

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

abstract class Extension @Inject constructor(
    objects: ObjectFactory,
) {
    /**
     * newInstance lets Gradle implement the abstract Property members of these config classes.
     */
    internal val validate = objects.newInstance(ValidateConfig::class.java)
    internal val upload = objects.newInstance(UploadConfig::class.java)
    internal val git = objects.newInstance(GitConfig::class.java)

    abstract val dryRun: Property<Boolean>

    fun validate(action: ValidateConfig.() -> Unit) = validate.action()
    fun upload(action: UploadConfig.() -> Unit) = upload.action()
    fun git(action: GitConfig.() -> Unit) = git.action()
}
