/*
 * Completion callback for loading a validated file's class. On success it stores the function
 * table, the func tests and each test's parameters under that class; on failure it only logs.
 */
package gui.swing.generation;

import com.google.common.util.concurrent.FutureCallback;

import manager.DataManagerFactory;
import manager.FileType;

import message.Message;

import testing.generation.TestInformation;

/**
 * Stores a validated file's function table, func tests and parameters once
 * its class is loaded.
 */
class ClassLoaderCallback implements FutureCallback<Class<?>>{
	final Message result;
	final TestGeneratorHandler handler;
	final boolean async;
	
	ClassLoaderCallback(final TestGeneratorHandler handler, final boolean async, Message result){
		this.handler = handler;
		this.async = async;
		this.result = result;
	}
	
	public void onSuccess(Class<?> clazz) {
		Runnable functionsRunnable = () -> DataManagerFactory.getFunctionTableManager(FileType.JAVA).put(clazz,
				((TestInformation) result.getData()).getSymbolTable().getFunctions());
		Runnable funcTestsRunnable = handler.storeFuncTests(clazz,
				((TestInformation) result.getData()).getFuncTests());
		
		// When async is false, the stores run inline in this order, so the function table is
		// already stored before parameters are attached to its entries. Otherwise they are
		// submitted to the handler's executor.
		if(!async){
			functionsRunnable.run();
			funcTestsRunnable.run();
		}else{
			handler.listeningExecutorService.submit(functionsRunnable);
			handler.listeningExecutorService.submit(funcTestsRunnable);
		}
		
		((TestInformation) result.getData()).getFuncTests().parallelStream().forEach(t -> {
			Runnable parametersRunnable = handler.storeParameters(clazz, t);
			
			if(!async){
				parametersRunnable.run();
			}else{
				handler.listeningExecutorService.submit(parametersRunnable);
			}
		});
	}
	
	public void onFailure(Throwable t) {
		TestGeneratorHandler.logger.warn("Failed to store conditions");
	}
}
