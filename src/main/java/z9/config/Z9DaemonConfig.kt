/*
 * Holds the daemon's settings and reads them from a JSON file with Jackson; any setting left out
 * of the file keeps the default set here.
 */
package z9.config

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File

/**
 * The daemon's settings, read from a JSON file.
 */
class Z9DaemonConfig {
    var jdbcUrl: String = "jdbc:h2:./z9db;AUTO_SERVER=TRUE"
    var any2AnyDriverConfig = Any2AnyDriverConfig()
    var softwareUpdateConfig = SoftwareUpdateConfig()

    companion object {
        fun read(file: File): Z9DaemonConfig = ObjectMapper().readValue(file, Z9DaemonConfig::class.java)
    }
}
