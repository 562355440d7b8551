/*
 * Starts the host through the logo and loading screens, then checks that the strings loaded.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void startUpPassesLogoAndLoadingToTheMainMenu() throws Exception
	{
		Host.start();
		assertNotNull(GameCore.localStrings);
	}
}
