/*
 * Static wrappers that pass each call unchanged to JDT's internal corext JavaModelUtil and return
 * its result or let its exception through. The class holds no state, so its methods need no set-up
 * and can be called in any order.
 */
package com.evvato.cafeduet.tools;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Java model helpers, handed on to JDT's own JavaModelUtil (bundle org.eclipse.jdt.core.manipulation).
 */
public class JavaModelUtil
{

	public static IPackageFragmentRoot getPackageFragmentRoot(IJavaElement element)
	{
		return org.eclipse.jdt.internal.corext.util.JavaModelUtil.getPackageFragmentRoot(element);
	}

	public static String getResolvedTypeName(String refTypeSig, IType declaringType) throws JavaModelException
	{
		return org.eclipse.jdt.internal.corext.util.JavaModelUtil.getResolvedTypeName(refTypeSig, declaringType);
	}

	public static String getTypeContainerName(IType type)
	{
		return org.eclipse.jdt.internal.corext.util.JavaModelUtil.getTypeContainerName(type);
	}

	/**
	 * The name, parameter type signatures and constructor flag are compared against curr by the
	 * JDT method; a JavaModelException from it reaches the caller unchanged.
	 */
	public static boolean isSameMethodSignature(String name, String[] paramTypes, boolean isConstructor, IMethod curr)
			throws JavaModelException
	{
		return org.eclipse.jdt.internal.corext.util.JavaModelUtil.isSameMethodSignature(name, paramTypes, isConstructor, curr);
	}
}
