package brivedor.heli_one;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import brivedor.heli_one.host.Host;

/**
 * The start: runs the launcher activity in its host until the main menu shows, writes the screen
 * to target/screen.png and prints the texts shown. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Host host = Host.startToMenu();
		host.writePng(new File("target/screen.png"));
		System.out.println("Screen written to target/screen.png; texts shown:");
		for (String text : host.visibleTexts())
			System.out.println("  " + text);
		host.stop();
	}
}
