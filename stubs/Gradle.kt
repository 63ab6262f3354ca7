/*
 * Stand-in for Gradle's command line, which no registry serves: `<app folder> <task> [--option
 * value]...` builds the app's project with ProjectBuilder, applies its build.gradle, adds the
 * release variants AGP would, and runs the task's actions. `<app folder> tasks` lists the tasks of
 * group dranotro, as `gradle tasks --group dranotro` would.
 */
package io.dranotro.gradle.stubs

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.tasks.options.OptionReader
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    val status = try {
        val project = buildProject(File(args[0]).absoluteFile)
        project.apply(mapOf("from" to "build.gradle"))
        project.addReleaseVariants()
        if (args[1] == "tasks") {
            project.tasks.filter { it.group == "dranotro" }.forEach { println("${it.name} - ${it.description}") }
        } else {
            project.runTask(args[1], args.drop(2))
        }
        0
    } catch (e: Exception) {
        System.err.println("FAILURE: ${e.message}")
        1
    }
    // ProjectBuilder leaves a non-daemon thread behind.
    exitProcess(status)
}

fun buildProject(dir: File): Project = ProjectBuilder.builder()
    .withProjectDir(dir)
    .withName(dir.name)
    .withGradleUserHomeDir(File(System.getProperty("java.io.tmpdir"), "dranotro-gradle-home"))
    .build()

/**
 * Options are given as Gradle parses them, `--name value`, to the task's @Option members.
 */
fun Project.runTask(name: String, options: List<String> = emptyList()) {
    val task = tasks.getByName(name)
    val descriptors = OptionReader().getOptions(task)
    options.chunked(2).forEach { (option, value) ->
        val descriptor = descriptors[option.removePrefix("--")] ?: error("Unknown option '$option' for task '$name'.")
        descriptor.apply(task, listOf(value))
    }
    // Only this task's actions run: unlike Gradle, dependsOn tasks and up-to-date checks are
    // skipped.
    task.actions.forEach { it.execute(task) }
}
