/*
 * Measures how long session steps take and sends a session's location, device and Wi-Fi data.
 * MetricCollector queues type and millisecond pairs until CommonSdk.sendMetrics drains them.
 * Sender sends the current fix together with any queued extra GPS points; a full send adds one
 * device item and the Wi-Fi scan as well.
 */
package tech.solnovia.sdk

import java.util.concurrent.ConcurrentLinkedQueue
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Items
import tech.solnovia.dto.MetricType
import tech.solnovia.dto.WiFiItem

/** The times measured for a session, kept until [drain] takes them for sending. */
internal class MetricCollector {
    private val times = ConcurrentLinkedQueue<Pair<MetricType, Long>>()

    /**
     * The time is recorded even when the block throws; integer division truncates, so 2.7 ms is
     * stored as 2.
     */
    inline fun <T> measureTime(type: MetricType, block: () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            add(type, (System.nanoTime() - start) / 1_000_000)
        }
    }

    fun add(type: MetricType, millis: Long) = times.add(type to millis)

    /**
     * Polls until the queue is empty, so items added while draining may land in this batch or wait
     * for the next.
     */
    fun drain(): List<Pair<MetricType, Long>> = generateSequence { times.poll() }.toList()
}

/** Sends a session's data: its GPS alone, or with the device info and the latest Wi-Fi scan. */
internal class Sender(private val xpointApi: XpointApi, private val services: XpointSdkServices) {
    suspend fun sendGps(session: Session) {
        // A snapshot, so points added while this send runs stay queued for the next one.
        val additional = session.additionalGps.toList()
        val fix = services.actualLocation?.let { GpsItem(it.latitude, it.longitude, it.accuracy.toDouble(), it.time) }
        xpointApi.gps(session, Items(listOfNotNull(fix) + additional))
        // Sent points are removed only after the send succeeds; if gps throws, they stay queued
        // and go with a later send.
        session.additionalGps.removeAll(additional.toSet())
    }

    suspend fun send(session: Session) {
        sendGps(session)
        xpointApi.deviceinfo(
            session,
            Items(listOf(DeviceItem(session.platform, session.osVersion, session.appVersionFull, session.serialNumber)))
        )
        xpointApi.wifi(session, BatchedItems(services.wifiScan().map { WiFiItem(it.SSID, it.BSSID, it.level) }))
    }
}
