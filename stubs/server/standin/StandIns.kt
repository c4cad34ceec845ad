/*
 * STAND-INS, not part of the app: starts the cloud stand-in and the heater stand-in together,
 * sharing one DeviceStore, all on 127.0.0.1. Tests use [StandIns] in-process; [main] runs them
 * from the command line:
 *   --http=PORT --udp=PORT --tcp=PORT   (0 or absent: any free port)
 *   --devices=SERIAL,SERIAL   devices on the home network, e.g. GNX-0001#1,GNX-0002#4
 *   --setup=SERIAL,SERIAL     devices waiting for the access-point set-up
 * and prints where they listen and the -D settings that point the app at them.
 */
package standin

class StandIns(serials: Collection<String> = emptyList(), setupSerials: Collection<String> = emptyList()) {
    val devices = DeviceStore(serials, setupSerials)
    val cloud = CloudStandIn(devices)
    val heaters = HeaterStandIn(devices)

    fun start(httpPort: Int = 0, udpPort: Int = 0, tcpPort: Int = 0): StandIns {
        cloud.start(httpPort)
        heaters.start(udpPort, tcpPort)
        return this
    }

    fun stop() {
        cloud.stop()
        heaters.stop()
    }

    /**
     * The settings (JVM system properties read through the app's ConfigurationProvider) that point
     * the app at these stand-ins. The discovery goes to the broadcast address of the Wi-Fi's DHCP
     * information, so a run also gives the app a DHCP address and mask that make it 127.0.0.1.
     */
    fun appProperties(): Map<String, String> = mapOf(
        "APP_API_SERVER" to "http://127.0.0.1:${cloud.port}",
        "DEVICE_API_SERVER" to "127.0.0.1",
        "APP_CORE_CONNECTIVITY_CHECK_HOST" to "127.0.0.1",
        "APP_CORE_CONNECTIVITY_CHECK_PORT" to "${cloud.port}",
        "APP_DEVICE_BROADCAST_PORT" to "${heaters.udpPort}",
        "APP_DEVICE_CONECTION_TCP_PORT" to "${heaters.tcpPort}",
        "APP_DEVICE_ACCESS_POINT_ADDRESS" to "127.0.0.1",
    )

    /** Sets [appProperties] as system properties of this JVM. */
    fun applyAppProperties(): StandIns {
        appProperties().forEach { (name, value) -> System.setProperty(name, value) }
        return this
    }
}

fun main(args: Array<String>) {
    val options = args.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    fun list(name: String) = options[name].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val standIns = StandIns(list("devices"), list("setup")).start(
        options["http"]?.toIntOrNull() ?: 0, options["udp"]?.toIntOrNull() ?: 0, options["tcp"]?.toIntOrNull() ?: 0,
    )
    println("Stand-ins running (Ctrl-C stops them). Point the app at them with:")
    println(standIns.appProperties().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
    Runtime.getRuntime().addShutdownHook(Thread { standIns.stop() })
    Thread.currentThread().join()
}
