/*
 * Builds an upload URL from the configured post URL plus URL-encoded applicationId, versionCode
 * and versionName query parameters, then either reports a dry-run message or posts the APK file as
 * a multipart form with the configured Authorization header. The HTTP outcome, or any exception
 * thrown while sending, is wrapped in a Result. That Result is logged rather than thrown, so an
 * unsuccessful upload does not by itself fail the task.
 */
package io.dranotro.gradle.tasks

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.formUrlEncode
import io.dranotro.gradle.UploadConfig
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction

abstract class Upload @Inject constructor(
    private val config: UploadConfig,
    flavorName: String,
) : DefaultTask() {

    init {
        // An empty flavorName selects the generic description without a flavor.
        description = if (flavorName.isNotEmpty()) {
            "Uploads the release build for flavor '$flavorName'."
        } else {
            "Uploads the release build."
        }
        group = "dranotro"
    }

    @get:Input
    abstract val applicationId: Property<String>

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    @get:InputFile
    abstract val apkFile: Property<File>

    @get:Input
    abstract val dryRun: Property<Boolean>

    @TaskAction
    fun upload() {
        val httpClient = HttpClient(Java) {}
        // For example, applicationId "a.b", versionCode 7 and versionName "1.0" yield postUrl
        // followed by "?applicationId=a.b&versionCode=7&versionName=1.0".
        val url = "${config.postUrl.get()}?${
            listOf(
                "applicationId" to applicationId.get(),
                "versionCode" to versionCode.get().toString(),
                "versionName" to versionName.get(),
            ).formUrlEncode()
        }"
        // An unset dryRun reads as null and so counts as false, meaning the upload runs unless
        // dryRun is explicitly true.
        val result = if (dryRun.orNull == true) {
            Result.success("[Upload skipped: $url]")
        } else {
            // Blocks the task thread until the request completes, because a Gradle task action is
            // not a coroutine.
            runBlocking(Dispatchers.IO) {
                try {
                    val file = apkFile.get()
                    val response = httpClient.post(url) {
                        headers {
                            append(HttpHeaders.ContentDisposition, "attachment; filename=\"${file.name}\"")
                            append(HttpHeaders.Authorization, config.authorization.get())
                        }
                        setBody(MultiPartFormDataContent(formData {
                            append("file", file.readBytes(), Headers.build {
                                append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                            })
                        }))
                    }
                    val status = response.status
                    // Strips leading and trailing double quotes so a body sent as a quoted string
                    // logs as bare text.
                    val text = response.bodyAsText().trim('"')
                    // Only status 200 counts as success; any other status, including other 2xx
                    // codes, becomes a failure carrying the status and body.
                    if (status == HttpStatusCode.OK)
                        Result.success("✔ $text")
                    else
                        Result.failure(Exception("✖ $status $text"))
                } catch (e: Exception) {
                    // When the exception has no message, trim removes the space left after the
                    // mark.
                    Result.failure(Exception("✖ ${e.message.orEmpty()}".trim(), e))
                }
            }
        }
        // The client is closed on both the dry-run and the upload path, before the result is
        // logged.
        httpClient.close()
        // Logged at error level so it shows in default Gradle output.
        logger.error("Update: $result")
    }
}
