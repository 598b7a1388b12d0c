package com.evvato.util.cafeduet2.jarEncrypt;

import java.util.ArrayList;

/**
 * The metadata of one device SDK class from device.xml: its items in file order. Each item is a
 * manifest entry the device offers, with its default value, control ("text" or "combo")
 * and, for a combo, its comma-separated choices.
 */
public class DuetDevice
{
	private ArrayList<DeviceItem>	fItems	= new ArrayList<DeviceItem>();

	public static class DeviceItem
	{
		private String	fItemName;
		private String	fDefaultValue;
		private String	fControlType;
		private String	fItemList;

		public DeviceItem(String itemName, String defaultValue, String controlType, String itemList)
		{
			fItemName = itemName;
			fDefaultValue = defaultValue;
			fControlType = controlType;
			fItemList = itemList;
		}

		public String getItemName()
		{
			return fItemName;
		}

		public String getDefaultValue()
		{
			return fDefaultValue;
		}

		public String getControlType()
		{
			return fControlType;
		}

		public String getItemList()
		{
			return fItemList;
		}
	}

	/**
	 * The data type (String, Integer or Boolean) is not kept: nothing reads it.
	 */
	public void addItem(String itemName, String defaultValue, String type, String controlType, String itemList)
	{
		fItems.add(new DeviceItem(itemName, defaultValue, controlType, itemList));
	}

	/**
	 * The items, each a DeviceItem.
	 */
	public Object[] toArray()
	{
		return fItems.toArray();
	}
}
