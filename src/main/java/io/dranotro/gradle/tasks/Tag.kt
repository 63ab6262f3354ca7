/*
 * Gradle task that creates an annotated git tag in the root directory from a version code and
 * name. The tag gets the configured prefix and, when one is given, the flavor. With dryRun set to
 * true it only logs the tag it would create.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.GitConfig
import io.dranotro.gradle.executeGit
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.TaskAction

abstract class Tag @Inject constructor(
    private val config: GitConfig,
    private val flavorName: String,
) : DefaultTask() {

    @InputDirectory
    val rootDir: File = project.rootDir

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    abstract val dryRun: Property<Boolean>

    init {
        description = if (flavorName.isNotEmpty()) {
            "Adds a new Git Tag for flavor '$flavorName'."
        } else {
            "Adds a new Git Tag."
        }
        group = "dranotro"
    }

    @TaskAction
    fun tag() {
        // Parts are joined with '/': prefix 'release', flavor 'free', code 42 and name '1.2.0'
        // give 'release/free/42_1.2.0'; with no prefix and an empty flavor the tag is just
        // '42_1.2.0'.
        val tag = listOfNotNull(
            config.tagPrefix.orNull,
            if (flavorName.isNotEmpty()) flavorName else null,
            "${versionCode.get()}_${versionName.get()}",
        ).joinToString("/")

        val message = if (flavorName.isNotEmpty()) {
            "VersionCode ${versionCode.get()} (${flavorName})'."
        } else {
            "VersionCode ${versionCode.get()}"
        }

        // An unset dryRun counts as false, so the tag is created.
        if (dryRun.orNull == true) {
            logger.error("[Git Tag skipped: $tag $message")
        } else {
            rootDir.executeGit(config,
                "tag", "-a", "-m", message, tag
            )
            logger.error("Git Tag added: $tag")
        }
    }
}
