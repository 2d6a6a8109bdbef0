/*
 * Tests the internal connection configuration tab against a model built on a fake Connection that
 * records sent frames, a FrameSession over it and a ThroughputMeter. all() flattens the control
 * tree, and the tests pick controls by their position and kind, so they depend on the layout the
 * tab builds. Visibility follows the widget service's enabled property. The reset link appears
 * when a setting or an expand state differs from its default. The two drop buttons end the
 * transport lifetime and the wire.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditable
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.internal.sampling.stats.ThroughputMeter
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.FrameSession
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.session.transport.Connection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConnectionConfigInternalWidgetTabTest {
  private val lifetime = LifetimeDefinition()
  private val widgetService = ConnectionConfigurationWidgetService()
  /**
   * Nested in the test lifetime so that the drop-transport button can end it alone, and the test
   * can check that it was terminated.
   */
  private val transportLifetime = lifetime.createNested()
  private val sent = mutableListOf<Frame>()
  private val connection = object : Connection {
    override fun send(frame: Frame) {
      sent.add(frame)
    }
    override suspend fun receive() = error("no frames")
    override fun isConnected() = true
  }
  private val wire = FrameSession(lifetime, "wire", true).apply { setTransport(TransportInfo("t", connection, "s", transportLifetime)) }
  private val meter = ThroughputMeter()
  private val model = ConnectionConfigInternalWidgetModel(widgetService.enabledProperty, TransportInfo("t", connection, "s", transportLifetime),
                                                          wire, Property<ConnectionStatus>(Connected), meter)
  /**
   * The tab finds the model as a project service and the widget service through the application,
   * which init registers.
   */
  private val project = Project("p").apply { registerService(ConnectionConfigInternalWidgetModel::class.java, model) }
  private val tab = ConnectionConfigInternalWidgetTabImpl()

  init {
    ApplicationManager.getApplication().registerService(ConnectionConfigurationWidgetService::class.java, widgetService)
  }

  @AfterTest
  fun tearDown() {
    model.resetConfiguration()
    lifetime.terminate()
  }

  private fun BeControl.all(): List<BeControl> = listOf(this) + children.flatMap { it.all() }

  @Test
  fun `the tab shows the connection panel when enabled, validates delays, offers a reset and drops transport and wire`() {
    assertTrue(tab.isAvailable(project))
    val root = tab.getControl(lifetime, project)
    // The root has one child, whose three children are, in order, the toggle row, the notice shown
    // while disabled and the connection panel.
    val (toggle, disabled, connectionPanel) = root.children.single().children
    assertTrue(disabled.visible.value)
    assertFalse(connectionPanel.visible.value)
    widgetService.enabledProperty.set(true)
    assertFalse(disabled.visible.value)
    assertTrue(connectionPanel.visible.value)

    val reset = toggle.all().filterIsInstance<BeLink>().single()
    assertFalse(reset.visible.value)
    @Suppress("UNCHECKED_CAST")
    val delay = connectionPanel.all().first { it.kind == "textBox" } as BeEditable<String>
    // Each bad text must give a validation message and leave the stored setting unchanged; an
    // unchanged setting shows as the reset link staying hidden.
    for (bad in listOf("abc", "-1", "4294967296")) {
      delay.property.set(bad)
      assertNotNull(delay.validationMessage, bad)
      assertFalse(reset.visible.value, "an invalid text leaves the setting: $bad")
    }
    delay.property.set("5")
    assertNull(delay.validationMessage)
    assertTrue(reset.visible.value)
    model.resetConfiguration()
    assertFalse(reset.visible.value)

    assertTrue(connectionPanel.all().any { it.text == "Connected" }, root.print())
    // The first two buttons in the panel are taken as drop-transport and drop-wire, in that order.
    val (dropTransport, dropWire) = connectionPanel.all().filterIsInstance<BeButton>()
    dropTransport.click()
    assertTrue(transportLifetime.isTerminated)
    wire.sendFrame(FrameFactory.createHeartbeat())
    assertEquals(1, sent.size)
    dropWire.click()
    // After drop-wire the session refuses to send, throwing IllegalStateException.
    assertFailsWith<IllegalStateException> { wire.sendFrame(FrameFactory.createHeartbeat()) }
    delay.property.set("7")
    assertTrue(reset.visible.value, "the tab still works after the wire is dropped")
  }

  @Test
  fun `a reset is required when an expand state differs, as the hidden names filter out no property`() {
    widgetService.enabledProperty.set(true)
    tab.getControl(lifetime, project)
    assertFalse(tab.requireReset())
    val panel = model.componentState
    // Flipping an expand state alone makes requireReset true, and flipping it back restores the
    // default.
    panel.pingPanelExpanded = !panel.pingPanelExpanded
    assertTrue(tab.requireReset())
    panel.pingPanelExpanded = !panel.pingPanelExpanded
    widgetService.enabledProperty.set(false)
    // With the widget off, even a changed property must not require a reset.
    model.connectionConfigProperties.first().value.set("1")
    assertFalse(tab.requireReset(), "no reset while the widget is off")
  }

  @Test
  fun `the transport speed comes from the throughput meter`() {
    val root = tab.getControl(lifetime, project)
    meter.addReadBytes(1_000_000)
    val deadline = System.currentTimeMillis() + 5000
    // The rate label is refreshed in the background, so the test polls for up to five seconds for
    // a read label with a non-zero value.
    while (root.all().none { it.text.startsWith("read ") && !it.text.startsWith("read 0 ") } && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertTrue(root.all().any { it.text.startsWith("read ") && !it.text.startsWith("read 0 ") }, root.print())
  }
}
