/*
 * Registers a task of the reified type, passing constructorArgs to its injected constructor, and
 * optionally attaches a configuration action.
 */
package io.dranotro.gradle

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Task> TaskContainer.register(
    name: String,
    constructorArgs: Array<Any?>,
    configurationAction: Action<in T>? = null,
): TaskProvider<T> {
    val provider = register(
        name,
        T::class.java,
        *constructorArgs
    )
    // configure only queues the action, so the task is still created lazily.
    return if (configurationAction != null) {
        provider.apply { configure(configurationAction) }
    } else provider
}
