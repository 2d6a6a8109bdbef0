/*
 * Tests the action that zips local logs together with logs fetched from the other side over the
 * file transmission model. Both sides run in one process on a shared FileTransmissionModel. The
 * idea.log.path system property points at a temp folder, so the copy fetched under remote-0 holds
 * the same idea.log. The first test runs the action and polls RevealFileAction.lastOpened for the
 * zip. The second checks that remote collection needs a client session with a
 * FileTransmissionService registered.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class CollectZippedLogsActionTest {
  private val lifetime = LifetimeDefinition()
  private val logDir = Files.createTempDirectory("logs").toFile().apply {
    resolve("idea.log").writeText("this side")
    resolve("sub").mkdir()
    resolve("sub/other.log").writeText("more")
  }

  init {
    // Set at construction so the action reads logs from the temp folder; tearDown clears it again.
    System.setProperty("idea.log.path", logDir.path)
  }

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    System.clearProperty("idea.log.path")
  }

  private fun entries(zip: File): Map<String, String> =
    ZipFile(zip).use { file -> file.entries().toList().associate { it.name to String(file.getInputStream(it).readBytes()) } }

  @Test
  fun `performing the action zips both sides' logs and reveals the zip`() {
    val model = FileTransmissionModel(Protocol(SingleThreadScheduler(lifetime, "protocol")))
    val client = ClientAppSession(lifetime, model).apply { registerService(FileTransmissionService::class.java, FileTransmissionServiceImpl(this)) }
    FileTransmissionServiceImpl(ClientAppSession(lifetime, model))
    val project = Project("p").apply { appSessions.add(client) }
    val before = RevealFileAction.lastOpened

    CollectZippedLogsWithRemoteAction().actionPerformed(AnActionEvent(project))
    val deadline = System.currentTimeMillis() + 20_000
    // The zip is revealed asynchronously, so the test waits up to 20 seconds for lastOpened to
    // change.
    while (RevealFileAction.lastOpened == before && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertNotEquals(before, RevealFileAction.lastOpened)
    // Local logs keep their relative paths, subfolders included, while only idea.log comes back
    // from the other side, under remote-0.
    assertEquals(mapOf("idea.log" to "this side", "sub/other.log" to "more", "remote-0/idea.log" to "this side"),
                 entries(RevealFileAction.lastOpened!!))
  }

  @Test
  fun `remote logs are collected only with a client session that has file transmission`() = runBlocking<Unit> {
    val action = CollectZippedLogsWithRemoteAction()
    val project = Project("p").apply { appSessions.add(ClientAppSession(lifetime, FileTransmissionModel(Protocol(SingleThreadScheduler(lifetime, "p"))))) }
    assertFalse(action.canCollectRemoteLogs(project))
    assertFalse(action.canCollectRemoteLogs(null))
    // With remote collection unavailable, collectLogs(null, true) still zips the local logs alone.
    assertEquals(setOf("idea.log", "sub/other.log"), entries(action.collectLogs(null, true)!!).keys)
    project.appSessions.single().registerService(FileTransmissionService::class.java, FileTransmissionServiceImpl(project.appSessions.single()))
    assertTrue(action.canCollectRemoteLogs(project))
  }
}
