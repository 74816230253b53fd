package nl.obvinex.driverappgps.nativegps

// Desugaring synthetic class
