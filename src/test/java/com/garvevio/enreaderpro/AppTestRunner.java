/*
 * Makes Robolectric load classes in the stubserver package through the system class loader, not
 * its instrumenting loader. Test code and server threads then share one copy of those classes'
 * static fields.
 */
package com.garvevio.enreaderpro;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the stand-in servers' classes left to the system class loader, so tests and
 * server threads share their state.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for the method, so only this package's handling
		// changes; the trailing dot limits the match to that package and its subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver.").build();
	}
}
