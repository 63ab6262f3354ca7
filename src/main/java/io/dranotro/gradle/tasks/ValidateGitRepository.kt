/*
 * Checks, in order, that the Git repository at the project root is on branch dev or master, has no
 * uncommitted changes, and matches origin after a fetch. Only the first failing check is reported
 * through onError, which logs, throws or ignores depending on dryRun and the configured
 * ValidationError. Git commands run through execute in rootDir, and an exception from execute is
 * read as a failed check.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.ValidateConfig
import io.dranotro.gradle.ValidationError
import io.dranotro.gradle.execute
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.TaskAction

abstract class ValidateGitRepository @Inject constructor(
    private val config: ValidateConfig,
) : DefaultTask() {

    companion object {
        private val VALID_BRANCHES = arrayOf("dev", "master")
    }

    @InputDirectory
    val rootDir: File = project.rootDir

    @get:Input
    abstract val dryRun: Property<Boolean>

    init {
        description = "Validates your local Git repository."
        group = "dranotro"
    }

    @TaskAction
    fun validateGitRepository() {
        // In detached-HEAD state this prints "HEAD", which then fails the branch check.
        val branchName = rootDir.execute("git", "rev-parse", "--abbrev-ref", "HEAD").trim()
        when {
            branchName !in VALID_BRANCHES -> onError { "Branch '$branchName' is not a release branch." }
            // diff-index --quiet exits nonzero when tracked files differ from HEAD; the resulting
            // exception makes this condition true.
            try {
                rootDir.execute("git", "diff-index", "--quiet", "HEAD")
                false
            } catch (e: Exception) {
                true
            } -> onError { "Your working copy has uncommitted changes." }
            else -> {
                // Fetching first makes origin/branch reflect the remote; this runs only when both
                // earlier checks pass.
                rootDir.execute("git", "fetch", "origin")
                if (try {
                        rootDir.execute("git", "diff", "--quiet", "origin/$branchName")
                        false
                    } catch (e: Exception) {
                        true
                    })
                    onError { "Branch '$branchName' is not in sync with origin." }
            }
        }
    }

    /**
     * The message is built lazily, only when it is logged or thrown.
     */
    private fun onError(message: () -> String) {
        // A true dryRun forces LOG so nothing throws; otherwise a null or any other value falls to
        // the else branch and the problem is ignored.
        when (if (dryRun.orNull == true) ValidationError.LOG else config.onError.orNull) {
            ValidationError.LOG -> {
                logger.error(message())
            }

            ValidationError.FAIL -> {
                throw GradleException(message())
            }

            else -> Unit
        }
    }
}
