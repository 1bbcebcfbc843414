import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsToTheMenu() throws Exception {
        MidletHarness h = new MidletHarness();
        h.toMenu();
        assertEquals(4, h.state());
    }
}
