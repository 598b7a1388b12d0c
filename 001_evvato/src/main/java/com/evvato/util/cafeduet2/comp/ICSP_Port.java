package com.evvato.util.cafeduet2.comp;

/**
 * An ICSP port assigned to a component, with its index.
 */
public class ICSP_Port {
	private final String fPort;
	private final String fIndex;

	public ICSP_Port(String port, String index) {
		fPort= port;
		fIndex= index;
	}

	public String getPort() {
		return fPort;
	}

	public String getIndex() {
		return fIndex;
	}
}
