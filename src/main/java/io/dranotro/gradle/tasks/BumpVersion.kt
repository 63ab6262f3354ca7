/*
 * Gradle task that writes version numbers into the project's build.gradle.kts from a --scheme
 * value such as 1.4.2+17. The value is checked against a regex. Each component then replaces the
 * digits after the matching versionMajor, versionMinor, versionPatch or versionBuild declaration.
 * When the injected GitConfig is enabled, git commits only that file with a message naming the
 * version and project path. A failed commit is logged and does not stop the build.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.GitConfig
import io.dranotro.gradle.capitalized
import io.dranotro.gradle.executeGit
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

open class BumpVersion @Inject constructor(
    private val config: GitConfig,
) : DefaultTask() {

    @Option(
        option = "scheme",
        description = "New version in scheme '{major}.{minor}.{patch}[+{build}]"
    )
    /**
     * Internal keeps the value out of the task's tracked inputs; it stays uninitialized when
     * --scheme is omitted, which bumpVersion checks first.
     */
    @Internal
    lateinit var version: String

    @InputFile
    val buildGradleKtsIn: File = project.file("build.gradle.kts")

    @OutputFile
    val buildGradleKtsOut: File = project.file("build.gradle.kts")

    /**
     * Used as the git working directory and as the base for the committed file's relative path.
     */
    @InputDirectory
    val rootDir: File = project.rootDir

    @Input
    val projectPath: String = project.path

    init {
        description = "Bumps the version to the supplied 'scheme' argument."
        group = "dranotro"
    }

    @TaskAction
    fun bumpVersion() {
        // A missing option is logged and the task returns without failing the build.
        if (!::version.isInitialized) {
            logger.error("No version specified. Use '--scheme {major}.{minor}.{patch}[+{build}]'.")
            return
        }

        // Accepts exactly three dot-separated digit groups and an optional +digits build; '1.2' or
        // '1.2.3-rc' are rejected.
        val regex = "^(\\d+)\\.(\\d+)\\.(\\d+)(\\+(\\d+))?$".toRegex()
        val matchResult = regex.matchEntire(version)
        if (matchResult == null) {
            logger.error("Wrong version specified. Use '--scheme {major}.{minor}.{patch}[+{build}]'.")
            return
        }

        // The fourth group is the whole "+build" suffix; only its digits are needed.
        val (major, minor, patch, _, build) = matchResult.destructured
        // No pair is null: without a +build suffix, build is the empty string, so all four
        // components are always processed.
        val components = listOfNotNull(
            "major" to major,
            "minor" to minor,
            "patch" to patch,
            "build" to build,
        )
        // Each pass replaces every 'val versionX = <digits>' with the new value, and an empty
        // build becomes 0. Example: scheme 2.0.5 turns 'val versionMinor = 7' into 'val
        // versionMinor = 0' and 'val versionBuild = 12' into 'val versionBuild = 0'.
        val buildGradleKts = components.fold(buildGradleKtsIn.readText()) { content, (component, version) ->
            val field = "version${component.capitalized()}"
            "val $field = (\\d+)".toRegex().replace(content, "val $field = ${version.ifEmpty { "0" }}")
        }
        buildGradleKtsOut.writeText(buildGradleKts)

        if (config.isEnabled) {
            // Relative to rootDir because git runs there, and passing the path makes the commit
            // cover only this file.
            val buildGradleKtsPath = buildGradleKtsOut.toRelativeString(rootDir)
            try {
                // 1.4.2+17 gives '1.4.2 Build 17'; 1.4.2 gives '1.4.2'.
                val versionName = listOfNotNull(
                    "$major.$minor.$patch",
                    if (build.isNotEmpty()) "Build $build" else null,
                ).joinToString(" ")

                rootDir.executeGit(config,
                    "commit",
                    buildGradleKtsPath,
                    "-m",
                    "Bump version to $versionName ($projectPath)"
                )

                // Error level is printed even under --quiet.
                logger.error("Bumped version to $versionName")
            } catch (e: Exception) {
                // Any exception, including a nonzero git exit raised by execute, ends up here, and
                // the rewritten file stays on disk uncommitted.
                logger.error("Could not commit changes. Check & commit $buildGradleKtsPath manually.", e)
            }
        } else {
            logger.warn("Skipped committing the changes. Commit manually!")
        }
    }
}
