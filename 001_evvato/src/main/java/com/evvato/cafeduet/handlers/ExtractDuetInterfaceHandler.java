package com.evvato.cafeduet.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.ui.actions.ExtractInterfaceAction;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExtractDuetInterfaceHandler extends AbstractHandler {
    
    public ExtractDuetInterfaceHandler() {        
    }
    
    public Object execute(ExecutionEvent event) throws ExecutionException {
    	
        // Delegates to the JDT extract-interface refactoring, bound to the active site and run on
        // the current selection.
        ExtractInterfaceAction eclipseAction = new ExtractInterfaceAction(HandlerUtil.getActiveSite(event));
        eclipseAction.run(HandlerUtil.getCurrentSelection(event));
        return null;
    }

}
