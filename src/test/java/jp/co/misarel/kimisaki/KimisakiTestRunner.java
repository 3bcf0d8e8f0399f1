/*
 * Runner that changes only the per-test class-loader setup and leaves everything else to
 * RobolectricTestRunner.
 */
package jp.co.misarel.kimisaki;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient taken from its own jars (android-all holds old copies of a
 * few of its classes) and CryptUtils, whose native library binds to one class loader, shared by
 * every sandbox.
 */
public class KimisakiTestRunner extends RobolectricTestRunner {

	public KimisakiTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default configuration so Robolectric's own rules stay; the two exclusions
		// load those classes from the normal class path rather than instrumenting them in each
		// sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("jp.co.brisarex.android.libs.CryptUtils")
				.build();
	}
}
