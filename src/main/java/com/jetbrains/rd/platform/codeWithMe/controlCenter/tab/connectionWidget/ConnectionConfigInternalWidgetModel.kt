/*
 * Backs the connection tab with string properties for ping results, transport speed and wire
 * state, and editable wrappers around shared connection settings. The init block keeps
 * componentState.changedSettings equal to the names of all edited properties that differ from
 * their defaults. The caller starts the live parts with subscribeOnProxyState and
 * startWireStatsUpdater, and each part stops when its given lifetime ends. dropTransport and
 * dropWire do nothing when the model was built without a transport or a wire.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.ConnectionSettings as SocketSettings
import com.jetbrains.rd.platform.codeWithMe.client.transport.connect.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.common.settings.SettingOption
import com.jetbrains.rd.platform.codeWithMe.common.settings.connection.Settings
import com.jetbrains.rd.platform.codeWithMe.common.settings.options.ClientSettings
import com.jetbrains.rd.platform.codeWithMe.config.network.ConnectionSettings as NetworkSettings
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigIntProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.platform.codeWithMe.internal.sampling.stats.ThroughputMeter
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.session.FrameSession
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings as SessionSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * What the connection tab shows of one connection: its transport and wire, their state and speed, and the
 * connection settings, editable.
 */
class ConnectionConfigInternalWidgetModel internal constructor(
  val enabledProperty: IProperty<Boolean?>,
  private val transport: TransportInfo?,
  private val wire: FrameSession?,
  private val wireStatus: IPropertyView<ConnectionStatus>,
  private val meter: ThroughputMeter,
) {
  /**
   * BaseState properties, so panel expansion and changed settings can be saved with the component
   * state.
   */
  class ComponentState : BaseState() {
    var pingPanelExpanded by property(false)
    var connectionStatePanelExpanded by property(true)
    var connectionConfigPanelExpanded by property(false)
    // the settings that differ from their defaults, by name
    var changedSettings by property(emptySet<String>())
  }

  val componentState = ComponentState()

  val pingsDirectProperty = Property("")
  val pingUiProperty = Property("")
  /**
   * These two delays have their own options, so resetting them goes back to 1 second without
   * touching any shared setting.
   */
  val delayPingDirectProperty = ConnectionConfigDurationProperty(PingKind.DIRECT.getDescription(), SettingOption("Direct ping delay", 1.seconds))
  val delayPingUiProperty = ConnectionConfigDurationProperty(PingKind.UI.getDescription(), SettingOption("UI ping delay", 1.seconds))

  val transportSpeedStateProperty = Property("")
  val wireConnectionStateProperty = Property("")

  /**
   * Each entry wraps the SettingOption held by a settings object, so an edit here changes the
   * value that object's getters return.
   */
  val connectionConfigProperties: List<ConnectionConfigProperty<*>> = listOf(
    ConnectionConfigDurationProperty("Transport race timeout", Settings.raceTimeout),
    ConnectionConfigDurationProperty("Transport check timeout", Settings.checkTimeout),
    ConnectionConfigDurationProperty("Socket close timeout", SocketSettings.timeout),
    ConnectionConfigDurationProperty("Session join timeout", SessionSettings.Settings.getInstance().option),
    ConnectionConfigDurationProperty("TURN client delay", NetworkSettings.delayOption()),
    ConnectionConfigDurationProperty("Client check interval", ClientSettings.checkInterval()),
    ConnectionConfigIntProperty("Client memory limit", "bytes", ClientSettings.memoryLimit()),
  )

  /**
   * Settings plus both ping delays; init and resetConfiguration both go over this full list.
   */
  private val allProperties = connectionConfigProperties + delayPingDirectProperty + delayPingUiProperty

  init {
    allProperties.forEach { property ->
      property.subscribeOnChange(Lifetime.Eternal) {
        val others = componentState.changedSettings - property.name
        // For example, setting the race timeout to 10 s adds "Transport race timeout", and setting
        // it back to 30 s removes it; removing first means the name is never listed for a default
        // value.
        componentState.changedSettings = if (property.isDefault()) others else others + property.name
      }
    }
  }

  fun resetConfiguration() {
    allProperties.forEach { it.reset() }
  }

  fun subscribeOnProxyState(lifetime: Lifetime) {
    // Shows each status by its toString.
    wireStatus.advise(lifetime) { wireConnectionStateProperty.set(it.toString()) }
  }

  // Every second, the bytes per second read and written since the last update.
  fun startWireStatsUpdater(lifetime: Lifetime) {
    // The loop runs until the lifetime ends and cancels the coroutine; both isActive and delay
    // stop on cancellation.
    lifetime.launch(Dispatchers.Default) {
      while (isActive) {
        // Updated before its rates are read.
        meter.update()
        transportSpeedStateProperty.set("read ${meter.readRate} B/s, written ${meter.writeRate} B/s")
        delay(1.seconds)
      }
    }
  }

  fun dropTransport() {
    // Releasing terminates the transport's lifetime; for a TCP transport, that closes the socket
    // and cancels its frame scope.
    transport?.resources()?.release()
  }

  fun dropWire() {
    wire?.disconnect()
  }

  companion object {
    /**
     * Duration units, from the finest to the coarsest.
     */
    val durationUnitValues = listOf(DurationUnit.MILLISECONDS, DurationUnit.SECONDS, DurationUnit.MINUTES)
  }
}
