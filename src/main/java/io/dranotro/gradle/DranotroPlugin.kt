/*
 * Creates the dranotro extension and registers validateGitRepository and bumpVersion on every
 * project. Once the Android application plugin is present, it adds a tag task and an upload task
 * for each release variant's flavor. Each task takes its extension section, plus the flavor name
 * where used, as arguments. Version, application id, APK file and the dry-run flag are set in each
 * task's configuration block.
 */
package io.dranotro.gradle

import com.android.build.gradle.AppExtension
import io.dranotro.gradle.tasks.BumpVersion
import io.dranotro.gradle.tasks.Tag
import io.dranotro.gradle.tasks.Upload
import io.dranotro.gradle.tasks.ValidateGitRepository
import org.gradle.api.Plugin
import org.gradle.api.Project

class DranotroPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("dranotro", Extension::class.java)
        project.tasks.register<ValidateGitRepository>("validateGitRepository", arrayOf(extension.validate)) {
            it.dryRun.set(extension.dryRun)
        }
        project.tasks.register<BumpVersion>("bumpVersion", arrayOf(extension.git))

        project.plugins.withId("com.android.application") {
            // AGP hands the variants over after the build script ran, so the settings are read by then.
            project.extensions.getByType(AppExtension::class.java).applicationVariants.all { variant ->
                if (variant.buildType.name != "release") return@all
                val flavorName = variant.flavorName
                // Checked as each variant arrives, so the git section must already be configured
                // by then; a GitConfig counts only when both name and email are set.
                if (extension.git.isEnabled) {
                    project.tasks.register<Tag>("tag${flavorName.capitalized()}", arrayOf(extension.git, flavorName)) {
                        it.versionCode.set(variant.versionCode)
                        it.versionName.set(variant.versionName)
                        it.dryRun.set(extension.dryRun)
                    }
                }
                if (extension.upload.isEnabled) {
                    project.tasks.register<Upload>("upload${flavorName.capitalized()}", arrayOf(extension.upload, flavorName)) {
                        it.applicationId.set(variant.applicationId)
                        it.versionCode.set(variant.versionCode)
                        it.versionName.set(variant.versionName)
                        it.apkFile.set(variant.outputs.first().outputFile)
                        it.dryRun.set(extension.dryRun)
                        // Ensures the assemble task producing the first output's file runs before
                        // the upload.
                        it.dependsOn(variant.assembleProvider)
                    }
                }
            }
        }
    }
}
