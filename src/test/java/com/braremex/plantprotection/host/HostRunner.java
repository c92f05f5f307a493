/*
 * Changes only which classes Robolectric's sandbox class loader takes over.
 */
package com.braremex.plantprotection.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with the backend stand-in (package plantserver) loaded once per JVM, outside the sandboxes. */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes under plantserver. come from the parent loader, so their static state is one
		// copy shared by every sandbox instead of one per sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("plantserver.").build();
	}
}
