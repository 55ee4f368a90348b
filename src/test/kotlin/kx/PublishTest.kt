/*
 * Tests the plugin on real git repos under a temp directory. repo makes a repository tagged v1.2
 * and pushed to a bare remote, publishing applies the plugin, and runTasks runs the tasks. git on
 * the remote then shows what arrived. The git helper returns trimmed stdout and asserts exit
 * status 0, so a failing git call fails the test.
 */
package kx

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.gradle.testfixtures.ProjectBuilder

class PublishTest {

	val top = createTempDirectory().toFile()
	/**
	 * The directory is named root so the project is named root, as the mary commit message
	 * expects, and its remote and mary sit beside it in top.
	 */
	val dir = File(top, "root")

	fun File.git(vararg args: String) = ProcessBuilder("git", *args).directory(this).start().run {
		inputStream.bufferedReader().readText().trim().also { assertEquals(0, waitFor()) }
	}

	// A repo in dir tagged v1.2 and pushed to a bare remote beside it, which is returned
	fun repo(dir: File) = File("$dir.git").also {
		dir.mkdirs()
		dir.git("init", "-q", "--bare", it.path)
		dir.git("init", "-q")
		// A repo-local identity lets commits work without a global git user.
		File(dir, ".git/config").appendText("[user]\nname = kx\nemail = kx@kx\n")
		dir.git("commit", "-q", "--allow-empty", "-m", "a")
		dir.git("tag", "v1.2")
		dir.git("push", "-qu", it.path, "HEAD")
	}

	@Test
	fun appliesJavaAndRegistersTheTasks() {
		val project = ProjectBuilder.builder().withGradleUserHomeDir(createTempDirectory().toFile()).build()
		project.pluginManager.apply("kx.publish")
		assertTrue(project.plugins.hasPlugin("java"))
		assertTrue(project.tasks.names.containsAll(listOf("commit&push", "publishSnapshot", "commit&pushMary")))
		assertEquals("kx", project.tasks.getByName("commit&push").group)
	}

	@Test
	fun commitPushCommitsAllWithTheNextVersion() {
		val remote = repo(dir)
		val project = publishing(dir)
		File(dir, "tagged").writeText("tagged")
		runTasks(project, "commit&push")
		assertEquals("v1.2-1", remote.git("log", "-1", "--format=%s"))
		File(dir, "new").writeText("new")
		runTasks(project, "commit&push")
		assertEquals("v1.2-2", remote.git("log", "-1", "--format=%s"))
		assertEquals("new", remote.git("show", "HEAD:new"))
	}

	@Test
	fun publishSnapshotVersionsSubprojectsPublishesAndCommitsMary() {
		repo(dir)
		dir.git("commit", "-q", "--allow-empty", "-m", "b")
		File(dir, "new").writeText("new")
		val mary = File(top, "mary")
		val maryRemote = repo(mary)
		val project = publishing(dir)
		val lib = ProjectBuilder.builder().withParent(project).withName("lib").build()
		var published = ""
		// Records the version lib has when publish runs, and leaves a jar in mary for the task to
		// commit there.
		lib.tasks.register("publish") { doLast { published = "${lib.version}"; File(mary, "lib.jar").writeText("lib") } }
		runTasks(project, "publishSnapshot")
		// This is read after the run: the tag, the commits since it, and the short hash of dir's
		// HEAD as it then stands.
		val version = "v1.2-2-" + dir.git("rev-parse", "--short", "HEAD")
		assertEquals(version, published)
		assertEquals("root project 'root' :arrow_up:\nsnapshot $version", maryRemote.git("log", "-1", "--format=%B"))
		assertEquals("lib", maryRemote.git("show", "HEAD:lib.jar"))
	}
}
