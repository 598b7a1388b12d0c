package com.evvato.util.cafeduet2.comp;

import java.util.ArrayList;

/**
 * A device interface of the module with the ICSP ports assigned to it.
 */
public class DevComponent {
	private final String fName;
	private final ArrayList<ICSP_Port> fIcspList= new ArrayList<ICSP_Port>();

	public DevComponent(String name) {
		fName= name;
	}

	public String getName() {
		return fName;
	}

	/**
	 * The ports, changed in place by the editor.
	 */
	public ArrayList<ICSP_Port> getIcspList() {
		return fIcspList;
	}
}
