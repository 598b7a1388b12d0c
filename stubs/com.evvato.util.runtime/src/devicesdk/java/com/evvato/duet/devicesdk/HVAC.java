/* Stand-in for the device SDK (the real device runtime cannot be had): SDK class of a device type. */
package com.evvato.duet.devicesdk;

import com.evvato.duet.devicesdk.base.Module;

public abstract class HVAC extends Module implements IHVAC {
}
