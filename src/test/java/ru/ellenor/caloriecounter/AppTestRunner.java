package ru.ellenor.caloriecounter;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Robolectric runner whose sandbox takes org.apache.http from httpclient 4.5 (the app's legacy HTTP library, as the
 * device's org.apache.http.legacy), not the few older copies inside android-all, which do not link with it.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

	/** A device's TabHost (registered in robolectric.properties): Robolectric's stand-in adds each tab header to the
	 * host itself, which the app's SimpleTabLayout (a TabHost) takes for a new tab again, without end. */
	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}
}
