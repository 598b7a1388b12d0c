/*
 * Pairs one function section with the subfunction sections that follow it in the stream.
 * IrApplication fills it during construction and unpack, and walks it during pack.
 */
package com.evvato.util.file.irl.uff;

public class IrFunctionHolder  {
	IrFunctionSection functionSection;
	IrSubFunctionSection[] subFunctions;

	public IrFunctionSection getFunctionSection() {
		return functionSection;
	}

	public void setFunctionSection(IrFunctionSection functionSection) {
		this.functionSection = functionSection;
	}

	public IrSubFunctionSection[] getSubFunctions() {
		return subFunctions;
	}

	public void setSubFunctions(IrSubFunctionSection[] subFunctions) {
		this.subFunctions = subFunctions;
	}

}
