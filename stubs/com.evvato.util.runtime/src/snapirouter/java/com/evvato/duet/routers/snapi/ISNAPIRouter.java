/* Stand-in for the device runtime's router API (the real one cannot be had): the router service type. */
package com.evvato.duet.routers.snapi;

public interface ISNAPIRouter {
}
