/*
 * A command handler that runs JDT's Extract Interface action on the current selection, using the
 * active workbench site as the action's context.
 */
package com.evvato.cafeduet.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.ui.actions.ExtractInterfaceAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExtractDuetInterfaceHandler extends AbstractHandler {
    
    public ExtractDuetInterfaceHandler() {        
    }
    
    public Object execute(ExecutionEvent event) throws ExecutionException {
    	
        // A new action is created for each execution, so no state carries over between commands.
        ExtractInterfaceAction eclipseAction = new ExtractInterfaceAction(HandlerUtil.getActiveSite(event));
        // run(ISelection) does nothing in JDT; the structured overload starts the refactoring.
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // Any other kind of selection, such as a text selection, is ignored and the handler does
        // nothing.
        if (selection instanceof IStructuredSelection)
            eclipseAction.run((IStructuredSelection) selection);
        return null;
    }

}
