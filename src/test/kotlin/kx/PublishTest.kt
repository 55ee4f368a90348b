package kx

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.gradle.testfixtures.ProjectBuilder

class PublishTest {

	@Test
	fun appliesJavaAndRegistersTheTasks() {
		val project = ProjectBuilder.builder().withGradleUserHomeDir(createTempDirectory().toFile()).build()
		project.pluginManager.apply("kx.publish")
		assertTrue(project.plugins.hasPlugin("java"))
		assertTrue(project.tasks.names.containsAll(listOf("commit&push", "publishSnapshot", "commit&pushMary")))
		assertEquals("kx", project.tasks.getByName("commit&push").group)
	}
}
