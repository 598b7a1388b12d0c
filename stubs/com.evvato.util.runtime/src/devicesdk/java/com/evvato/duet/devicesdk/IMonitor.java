/* Stand-in for the device SDK (the real device runtime cannot be had): SDK interface of a device type. */
package com.evvato.duet.devicesdk;

public interface IMonitor {
}
