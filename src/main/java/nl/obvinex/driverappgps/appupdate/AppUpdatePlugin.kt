package nl.obvinex.driverappgps.appupdate

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Registered by MainActivity so the web layer finds the plug-in by name. It has no methods yet.
 */
@CapacitorPlugin(name = "AppUpdate")
class AppUpdatePlugin : Plugin()
