/*
 * Stand-in for the Android Gradle Plugin's variant creation. The real AGP applies and holds the
 * `android { }` values, but makes variants only while a full Gradle build evaluates the project
 * with an Android SDK, neither of which is here. This makes the release variants AGP would and
 * hands them to AGP's own applicationVariants.
 */
package io.dranotro.gradle.stubs

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import io.dranotro.gradle.capitalized
import java.lang.reflect.Proxy
import org.gradle.api.Project

/**
 * One release variant per product flavor, or one without flavor when there are none.
 */
fun Project.addReleaseVariants() {
    val android = extensions.getByType(AppExtension::class.java)
    val release = android.buildTypes.getByName("release")
    val defaults = android.defaultConfig
    // Only release variants are made here, while AGP also makes debug ones.
    for (flavor in android.productFlavors.toList().ifEmpty { listOf(null) }) {
        val flavorName = flavor?.name.orEmpty()
        val apkName = listOf(name, flavorName, "release").filter { it.isNotEmpty() }.joinToString("-")
        val apkDir = listOf(flavorName, "release").filter { it.isNotEmpty() }.joinToString("/")
        val output = proxy<BaseVariantOutput>(mapOf(
            "getOutputFile" to layout.buildDirectory.file("outputs/apk/$apkDir/$apkName.apk").get().asFile,
        ))
        android.applicationVariants.add(proxy(mapOf(
            "getName" to "${flavorName}Release".replaceFirstChar { it.lowercase() },
            "getFlavorName" to flavorName,
            "getBuildType" to release,
            "getApplicationId" to (flavor?.applicationId ?: defaults.applicationId),
            "getVersionCode" to (flavor?.versionCode ?: defaults.versionCode),
            "getVersionName" to (flavor?.versionName ?: defaults.versionName),
            "getOutputs" to objects.domainObjectSet(BaseVariantOutput::class.java).apply { add(output) },
            "getAssembleProvider" to tasks.register("assemble${flavorName.capitalized()}Release"),
        )))
    }
}

/**
 * Variant methods not listed here throw UnsupportedOperationException, while AGP's variants
 * implement them all.
 */
private inline fun <reified T> proxy(values: Map<String, Any?>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
        when (method.name) {
            "equals" -> self === args[0]
            "hashCode" -> System.identityHashCode(self)
            "toString" -> values["getName"] ?: T::class.java.simpleName
            else -> values[method.name] ?: throw UnsupportedOperationException(method.name)
        }
    } as T
