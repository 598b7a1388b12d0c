/* Stand-in for the device SDK (the real device runtime cannot be had): base class of device classes. */
package com.evvato.duet.devicesdk.base;

public abstract class Module {
}
