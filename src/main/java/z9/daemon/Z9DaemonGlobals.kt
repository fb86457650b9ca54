package z9.daemon

import z9.config.Z9DaemonConfig
import z9.db.DbFacade

/**
 * What the daemon hands to each driver it runs.
 */
class Z9DaemonGlobals(val daemonConfig: Z9DaemonConfig, val dbFacade: DbFacade)
