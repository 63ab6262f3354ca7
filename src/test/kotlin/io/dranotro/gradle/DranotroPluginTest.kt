/*
 * Exercises the plugin against real git repositories in a temporary folder. Each test builds an
 * app with a bare origin, applies AGP and the plugin, adds free and paid release variants and runs
 * tasks through runTask. Results are checked in the build file, git log, tags and status, or in
 * requests to a local HTTP server; failures surface as GradleException messages.
 */
package io.dranotro.gradle

import com.android.build.gradle.AppExtension
import com.sun.net.httpserver.HttpServer
import io.dranotro.gradle.stubs.addReleaseVariants
import io.dranotro.gradle.stubs.buildProject
import io.dranotro.gradle.stubs.runTask
import java.io.File
import java.net.InetSocketAddress
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DranotroPluginTest {

    @TempDir
    lateinit var dir: File

    private val appDir get() = File(dir, "app")

    /**
     * The per-call fixture identity lets commits work without global git config, and differs from
     * the extension's identity so bumpVersion's author can be told apart; output is trimmed for
     * direct comparison.
     */
    private fun git(vararg command: String) =
        appDir.execute("git", "-c", "user.name=Fixture", "-c", "user.email=fixture@dranotro.io", *command).trim()

    /**
     * An app on a master branch that matches its bare origin, with the plugin applied as a build
     * script would and AGP's release variants for the flavors free and paid.
     */
    private fun app(versionName: String = "1.4", configure: Extension.() -> Unit): Project {
        // The push at the end creates origin/master, so a new app starts on master, clean and in
        // sync.
        File(dir, "origin.git").apply { mkdirs() }.execute("git", "init", "-q", "--bare")
        appDir.mkdirs()
        // Version 1.4.2 build 0 in the four lines bumpVersion rewrites; buildProject does not
        // apply this file, so here it is plain data.
        File(appDir, "build.gradle.kts").writeText(
            "val versionMajor = 1\nval versionMinor = 4\nval versionPatch = 2\nval versionBuild = 0\n"
        )
        git("init", "-q", "-b", "master")
        git("add", "-A")
        git("commit", "-qm", "Initial")
        git("remote", "add", "origin", File(dir, "origin.git").path)
        git("push", "-q", "origin", "master")

        val project = buildProject(appDir)
        project.pluginManager.apply("com.android.application")
        project.pluginManager.apply("io.dranotro.gradle")
        project.extensions.getByType(AppExtension::class.java).apply {
            defaultConfig.applicationId = "io.dranotro.test"
            defaultConfig.versionCode = 12
            defaultConfig.versionName = versionName
            flavorDimensions("tier")
            productFlavors.create("free") { it.dimension = "tier" }
            productFlavors.create("paid") { it.dimension = "tier" }
        }
        // Must run before addReleaseVariants, because the plugin checks isEnabled as each variant
        // arrives; settings made later would register no tag or upload tasks.
        project.extensions.getByType(Extension::class.java).configure()
        project.addReleaseVariants()
        return project
    }

    /**
     * The default URL serves tests that never run an upload task.
     */
    private fun Extension.gitAndUpload(postUrl: String = "http://127.0.0.1:1/apps") {
        git {
            name.set("Release Bot")
            email.set("release@dranotro.io")
            tagPrefix.set("v")
        }
        upload {
            this.postUrl.set(postUrl)
            authorization.set("Bearer t0k")
        }
    }

    @Test
    fun `applying registers the tasks of each release flavor only for the features set`() {
        val project = app { gitAndUpload() }
        val names = listOf("validateGitRepository", "bumpVersion", "tagFree", "tagPaid", "uploadFree", "uploadPaid")
        names.forEach { assertEquals("dranotro", project.tasks.getByName(it).group, it) }

        // Without settings or flavors there is one flavorless release variant, and with no feature
        // enabled only the two unconditional tasks exist.
        val bare = buildProject(File(dir, "bare"))
        bare.pluginManager.apply("com.android.application")
        bare.pluginManager.apply("io.dranotro.gradle")
        bare.addReleaseVariants()
        assertEquals(setOf("validateGitRepository", "bumpVersion"), bare.tasks.filter { it.group == "dranotro" }.map { it.name }.toSet())
    }

    @Test
    fun `validateGitRepository fails on a wrong branch, uncommitted changes and an unpushed commit`() {
        // The first run passes on the fresh app; each later step clears the previous fault before
        // causing the next, so every message is checked alone.
        val project = app { validate { fail() } }
        project.runTask("validateGitRepository")

        git("checkout", "-qb", "feature")
        assertEquals("Branch 'feature' is not a release branch.",
            assertThrows<GradleException> { project.runTask("validateGitRepository") }.message)
        git("checkout", "-q", "master")

        File(appDir, "build.gradle.kts").appendText("// changed\n")
        assertEquals("Your working copy has uncommitted changes.",
            assertThrows<GradleException> { project.runTask("validateGitRepository") }.message)

        // Committing cleans the working copy but leaves master one commit ahead of origin/master.
        git("commit", "-qam", "Unpushed")
        assertEquals("Branch 'master' is not in sync with origin.",
            assertThrows<GradleException> { project.runTask("validateGitRepository") }.message)
    }

    @Test
    fun `validateGitRepository only logs with log() and in a dry run`() {
        val project = app { validate { log() } }
        git("checkout", "-qb", "feature")
        project.runTask("validateGitRepository")

        // Under log() the feature-branch run finished without throwing; with fail() it must still
        // not throw while dryRun is true.
        project.extensions.getByType(Extension::class.java).apply {
            validate { fail() }
            dryRun.set(true)
        }
        project.runTask("validateGitRepository")
    }

    @Test
    fun `bumpVersion rewrites the version lines and commits them`() {
        val project = app { gitAndUpload() }
        val buildGradleKts = File(appDir, "build.gradle.kts")

        // 1.5.2+37 sets major 1, minor 5, patch 2, build 37; the author is the extension's Release
        // Bot, and the empty status shows the rewritten file was committed.
        project.runTask("bumpVersion", listOf("--scheme", "1.5.2+37"))
        assertEquals("val versionMajor = 1\nval versionMinor = 5\nval versionPatch = 2\nval versionBuild = 37\n", buildGradleKts.readText())
        assertEquals("Release Bot <release@dranotro.io> Bump version to 1.5.2 Build 37 (:)", git("log", "-1", "--format=%an <%ae> %s"))
        assertEquals("", git("status", "--porcelain"))

        // Without a + part the build becomes 0.
        project.runTask("bumpVersion", listOf("--scheme", "1.6.0"))
        assertTrue(buildGradleKts.readText().endsWith("val versionMinor = 6\nval versionPatch = 0\nval versionBuild = 0\n"))

        val before = buildGradleKts.readText()
        // A two-part scheme neither throws nor changes the file.
        project.runTask("bumpVersion", listOf("--scheme", "1.7"))
        assertEquals(before, buildGradleKts.readText())
    }

    @Test
    fun `bumpVersion without git settings only rewrites the file`() {
        val project = app {}
        project.runTask("bumpVersion", listOf("--scheme", "2.0.0"))
        assertTrue(File(appDir, "build.gradle.kts").readText().startsWith("val versionMajor = 2\n"))
        // Without git settings no commit is made, so the last one is still Initial.
        assertEquals("Initial", git("log", "-1", "--format=%s"))
    }

    @Test
    fun `tag creates an annotated tag per flavor unless it is a dry run`() {
        val project = app { gitAndUpload() }
        project.runTask("tagFree")
        // The name is prefix/flavor/versionCode_versionName; cat-file type tag shows it is
        // annotated.
        assertEquals("v/free/12_1.4", git("tag"))
        assertEquals("tag", git("cat-file", "-t", "v/free/12_1.4"))
        assertTrue(git("tag", "-n1").contains("VersionCode 12 (free)"))

        project.extensions.getByType(Extension::class.java).dryRun.set(true)
        // In a dry run tagPaid creates nothing, so the tag list is unchanged.
        project.runTask("tagPaid")
        assertEquals("v/free/12_1.4", git("tag"))
    }

    @Test
    fun `upload posts the APK with its version and authorization, and a rejection does not fail`() {
        var status = 200
        val requests = mutableListOf<Triple<String, String, String>>()
        // Port 0 lets the OS pick a free port; the handler records query, Authorization header and
        // body, then answers with the current status and no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/apps") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                requests += Triple(exchange.requestURI.rawQuery, exchange.requestHeaders.getFirst("Authorization"), body)
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            start()
        }
        try {
            // The space and ampersand in the version name check query encoding: they arrive as +
            // and %26.
            val project = app(versionName = "1.4 beta&1") { gitAndUpload("http://127.0.0.1:${server.address.port}/apps") }
            // runTask executes only the task's own actions, so assemble never runs and the APK is
            // written by hand where the free release output points.
            File(appDir, "build/outputs/apk/free/release/app-free-release.apk").apply { parentFile.mkdirs() }.writeText("apk-bytes")

            project.runTask("uploadFree")
            val (query, authorization, body) = requests.single()
            assertEquals("applicationId=io.dranotro.test&versionCode=12&versionName=1.4+beta%261", query)
            assertEquals("Bearer t0k", authorization)
            assertTrue(body.contains("apk-bytes"))

            // With status 500 the request is still made, yet the task does not throw.
            status = 500
            project.runTask("uploadFree")
            assertEquals(2, requests.size)

            project.extensions.getByType(Extension::class.java).dryRun.set(true)
            project.runTask("uploadFree")
            assertEquals(2, requests.size)
        } finally {
            // Stopped in finally so the server ends even when an assertion fails.
            server.stop(0)
        }
    }
}
