/*
 * Runs external commands in a working directory and returns their standard output, or throws with
 * the standard error text when the exit code is nonzero.
 */
package io.dranotro.gradle

import java.io.File

/**
 * Identity goes in as one-off -c settings, so no git config file is changed; get() throws when
 * name or email is unset.
 */
fun File.executeGit(config: GitConfig, vararg command: String): String =
    execute(
        "git",
        "-c", "user.name=${config.name.get()}",
        "-c", "user.email=${config.email.get()}",
        *command,
    )

fun File.execute(vararg command: String): String {
    val process = ProcessBuilder(*command).directory(this).start()
    process.waitFor()
    if (process.exitValue() != 0) {
        val error = process.errorStream.reader().use { it.readText() }
        throw RuntimeException(error)
    }
    return process.inputStream.reader().use { it.readText() }
}
