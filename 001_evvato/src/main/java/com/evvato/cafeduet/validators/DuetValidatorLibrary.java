/*
 * Provides data-binding validators that each accept a non-empty string and otherwise return an
 * error status with their own prompt. The five nested classes differ only in the message they pass
 * to the shared check at the bottom.
 */
package com.evvato.cafeduet.validators;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

public class DuetValidatorLibrary { 
	public static class ModuleNameValidtor implements IValidator {
		@Override
		public IStatus validate(Object value) {
			return validateExistanceOfString(value, "Please enter a name for the Module.");
		}
	}
	
	public static class ModuleVersionValidtor implements IValidator {
		@Override
		public IStatus validate(Object value) {
			return validateExistanceOfString(value, "Please enter a version for the Module.");
		}
	}

	public static class DeviceManufacturerValidtor implements IValidator {
		@Override
		public IStatus validate(Object value) {
			return validateExistanceOfString(value, "Please select a Device Manufacturer.");
		}
	}

	public static class DeviceTypeValidtor implements IValidator {
		@Override
		public IStatus validate(Object value) {
			return validateExistanceOfString(value, "Please select a Device Type.");
		}
	}

	public static class DeviceModelValidtor implements IValidator {
		@Override
		public IStatus validate(Object value) {
			return validateExistanceOfString(value, "Please enter a Device Model.");
		}
	}
	
	private static IStatus validateExistanceOfString(Object value, String errorMessage) {
		// The cast expects a String or null; a value of any other type makes it throw
		// ClassCastException instead of returning a status.
		String str = (String)value;
		// Only null or zero length fails, so a string of spaces such as " " has length 1 and
		// passes as valid.
		if ((str == null) || (str.length() == 0))
			return ValidationStatus.error(errorMessage);
		return ValidationStatus.ok();
	}
}
