/*
 * Gives every subclass the custom runner and calls Host.prepare before each test, ahead of the
 * subclass's own @Before methods.
 */
package jp.co.misarel.kimisaki;

import org.junit.Before;
import org.junit.runner.RunWith;

/** Every test runs in the same Robolectric runner, on a device readied by Host. */
@RunWith(KimisakiTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void prepareHost() throws Exception {
		Host.prepare();
	}
}
