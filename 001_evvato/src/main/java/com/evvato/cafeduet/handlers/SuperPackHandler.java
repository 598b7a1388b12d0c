/*
 * Chains three steps into one command: regeneration, module XML generation and module packing.
 * Each start and end is timestamped on the shared design console. The XML and pack steps both take
 * their project from the regenerate handler, so regeneration runs first. Each step goes through
 * syncExec on the display thread, so the steps finish one after another and execute waits for the
 * last.
 */
package com.evvato.cafeduet.handlers;

import com.evvato.DuetDesignConsole;
import com.evvato.itg.modulexmlgenerator.handlers.ModuleXMLGeneratorHandler;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.time.DateFunctions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;

/**
 * Our sample handler extends AbstractHandler, an IHandler base class.
 * 
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class SuperPackHandler extends AbstractHandler {
	/**
	 * The event is kept in a field so the anonymous runnables can reach it; each execute
	 * overwrites it.
	 */
	private ExecutionEvent _event = null;
	
	/**
	 * These helper handlers are created once per SuperPackHandler and reused on every execution.
	 */
	private final PackJarModuleHandler _pjmh = new PackJarModuleHandler();
	private final RegenerateHandler _rh = new RegenerateHandler();
	private final ModuleXMLGeneratorHandler _mxgh = new ModuleXMLGeneratorHandler();
	
	/**
	 * The constructor.
	 */
	public SuperPackHandler() {
	}
	
	private void doPack(){
		// syncExec runs the body on the UI thread and blocks until it ends; called from the UI
		// thread, it runs inline.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				postMsg("SuperPack Pack Module started at " + DateFunctions.currentFormattedTime());
				DuetDesignConsole.showConsole();
				// Packing uses the project held by the regenerate handler rather than reading the
				// selection again.
				_pjmh.processPackModule(_rh.getProject(), _event);
				postMsg("SuperPack Pack Module completed at " + DateFunctions.currentFormattedTime());
			}});
	}
	
	private void doRH(){
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				postMsg("SuperPack Regen started at " + DateFunctions.currentFormattedTime());
				_rh.process(_event);
				postMsg("SuperPack Regen completed at " + DateFunctions.currentFormattedTime());
			}});
	}

	private void doMXGH(){
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				postMsg("SuperPack ModuleXML started at " + DateFunctions.currentFormattedTime());
				// Generation is skipped when no project is known, but the completion message is
				// still posted.
				if (_rh.getProject() != null)
					_mxgh.doGenerate(_rh.getProject());
				postMsg("SuperPack ModuleXML completed at " + DateFunctions.currentFormattedTime());
			}});
	}

	private void postMsg(String msg){
		DuetDesignConsole.postConsoleMessage(msg);
	}
	
	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		_event = event;
		
		postMsg("SuperPack started at " + DateFunctions.currentFormattedTime());
		
		doRH();
		
		doMXGH();
		
		doPack();
		
		postMsg("SuperPack completed at " + DateFunctions.currentFormattedTime());
		// The console is shown again at the end so that the full log is in view.
		DuetDesignConsole.showConsole();
		
		return null;
	}


}
